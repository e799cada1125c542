// Stand-in for ML Kit face detection's FaceDetection entry point (com.google.mlkit:face-detection, not
// served here). Only the member the app calls.
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
