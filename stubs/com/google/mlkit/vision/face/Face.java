// Stand-in for ML Kit face detection's Face (com.google.mlkit:face-detection, not served here): a face
// found by the stand-in FaceDetector, reduced to the one member the app calls, its bounding box in
// bitmap pixels.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect mBoundingBox;

    Face(Rect boundingBox) {
        mBoundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
