package com.google.android.gms.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera on a surface and lays its children (the graphic overlay) over it.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView mSurfaceView;
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
    }

    /**
     * Starts the camera on this preview's surface and clears the overlay's graphics; a camera that
     * can't start throws.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        stop();
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mCameraSource.start(mSurfaceView.getHolder());
            overlay.clear();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
