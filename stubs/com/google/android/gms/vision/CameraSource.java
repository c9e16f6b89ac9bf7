// Stand-in for Mobile Vision's CameraSource (a camera is a device). Not written yet: the face
// camera issue gives it its picture and face boxes; until then starting it fails.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private final Size previewSize;

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    CameraSource(Size previewSize) {
        this.previewSize = previewSize;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        throw new IOException("Camera stand-in: no camera");
    }

    public void stop() {
    }

    public void release() {
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
    }

    public static class Builder {
        private int width = 640;
        private int height = 480;

        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(new Size(width, height));
        }
    }
}
