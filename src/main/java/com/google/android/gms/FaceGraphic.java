/*
 * Draws one tracked face as a green outlined box on the shared overlay, labelled with the id from
 * setId; updateFace stores the latest face and asks the overlay to redraw, and draw paints the
 * face stored last.
 */
package com.google.android.gms;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.camera.GraphicOverlay;
import com.google.android.gms.vision.face.Face;

/**
 * Draws a box around one tracked face, with its id.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private final Paint mBoxPaint = new Paint();
    private volatile Face mFace;
    private int mFaceId;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        mBoxPaint.setColor(Color.GREEN);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(5.0f);
        mBoxPaint.setTextSize(40.0f);
    }

    public void setId(int id) {
        mFaceId = id;
    }

    public void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The face is read once into a local, so the box and the label come from the same face
        // even if updateFace replaces it meanwhile.
        Face face = mFace;
        if (face == null) {
            // Until the first updateFace nothing is drawn.
            return;
        }
        float left = face.getPosition().x;
        float top = face.getPosition().y;
        canvas.drawRect(left, top, left + face.getWidth(), top + face.getHeight(), mBoxPaint);
        // The text's baseline sits at the box's top-left corner, so the label shows just above the
        // box.
        canvas.drawText("id: " + mFaceId, left, top, mBoxPaint);
    }
}
