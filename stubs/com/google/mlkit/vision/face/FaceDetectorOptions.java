// Stand-in for ML Kit face detection's FaceDetectorOptions (com.google.mlkit:face-detection, not
// served here). Only the members the app calls. The minimum face size is, as in ML Kit, the ratio of a
// face's width to the image width; the stand-in detector has one speed, so the mode is only kept.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;

    private final int mPerformanceMode;
    private final float mMinFaceSize;

    private FaceDetectorOptions(int performanceMode, float minFaceSize) {
        mPerformanceMode = performanceMode;
        mMinFaceSize = minFaceSize;
    }

    float getMinFaceSize() {
        return mMinFaceSize;
    }

    public static class Builder {
        private int mPerformanceMode = PERFORMANCE_MODE_FAST;
        private float mMinFaceSize = 0.1f;

        public Builder setPerformanceMode(int performanceMode) {
            mPerformanceMode = performanceMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            mMinFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(mPerformanceMode, mMinFaceSize);
        }
    }
}
