// Stand-in for Mobile Vision's Detector (a camera and face detector are a device): each frame's
// detections go to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    /** What this detector finds in the camera's current frame, by id. */
    protected abstract SparseArray<T> detect();

    void receiveFrame() {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(detect()));
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    public void release() {
        if (processor != null) {
            processor.release();
        }
    }
}
