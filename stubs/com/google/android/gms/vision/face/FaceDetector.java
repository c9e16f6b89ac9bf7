// Stand-in for Mobile Vision's FaceDetector (a camera and face detector are a device). The faces
// in view are the system property vision.faces: boxes "id=x,y,w,h" in preview coordinates,
// separated by spaces (the start sets it with @faces).
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class FaceDetector extends Detector<Face> {
    public static final int ALL_CLASSIFICATIONS = 1;

    @Override
    protected SparseArray<Face> detect() {
        SparseArray<Face> faces = new SparseArray<>();
        for (String box : System.getProperty("vision.faces", "").trim().split("\\s+")) {
            if (box.isEmpty()) {
                continue;
            }
            String[] idAndBox = box.split("=");
            String[] xywh = idAndBox[1].split(",");
            int id = Integer.parseInt(idAndBox[0]);
            faces.put(id, new Face(id, new PointF(Float.parseFloat(xywh[0]), Float.parseFloat(xywh[1])),
                    Float.parseFloat(xywh[2]), Float.parseFloat(xywh[3])));
        }
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setClassificationType(int type) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
