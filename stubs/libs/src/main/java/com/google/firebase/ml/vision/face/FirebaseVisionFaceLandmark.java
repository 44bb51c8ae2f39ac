// Stand-in for Firebase ML Kit's face landmark: a position in the frame.
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

public final class FirebaseVisionFaceLandmark {
    public static final int NOSE_BASE = 6;

    private final FirebaseVisionPoint position;

    FirebaseVisionFaceLandmark(FirebaseVisionPoint position) {
        this.position = position;
    }

    public FirebaseVisionPoint getPosition() { return position; }
}
