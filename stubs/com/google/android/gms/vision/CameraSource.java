// Stand-in for Mobile Vision's CameraSource (a camera is a device). The camera's picture is the
// JPEG file named by the system property vision.picture; without one there is no camera and
// start fails. Once started it shows its detector a frame at the requested rate (the faces in view
// are the detector's, see FaceDetector), and takePicture hands over that JPEG's bytes.
package com.google.android.gms.vision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraSource {
    private final Size previewSize;
    private final Detector<?> detector;
    private final long frameMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            detector.receiveFrame();
            handler.postDelayed(this, frameMillis);
        }
    };

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    CameraSource(Size previewSize, Detector<?> detector, float fps) {
        this.previewSize = previewSize;
        this.detector = detector;
        this.frameMillis = Math.round(1000 / fps);
    }

    private static File picture() {
        return new File(System.getProperty("vision.picture", ""));
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (!picture().isFile()) {
            throw new IOException("Camera stand-in: no camera");
        }
        handler.removeCallbacks(frame);
        handler.post(frame);
        return this;
    }

    public void stop() {
        handler.removeCallbacks(frame);
    }

    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        try {
            byte[] bytes = Files.readAllBytes(picture().toPath());
            if (shutter != null) {
                shutter.onShutter();
            }
            handler.post(() -> jpeg.onPictureTaken(bytes));
        } catch (IOException e) {
            android.util.Log.e("CameraSource", "no picture: " + e.getMessage());
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 640;
        private int height = 480;
        private float fps = 30;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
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
            this.fps = fps;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(new Size(width, height), detector, fps);
        }
    }
}
