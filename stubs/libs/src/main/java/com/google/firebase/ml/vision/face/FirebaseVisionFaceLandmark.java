// Stand-in for Firebase ML Kit's face landmark: a type and a position in the frame.
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

public final class FirebaseVisionFaceLandmark {
    public static final int MOUTH_BOTTOM = 0;
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    private final int type;
    private final FirebaseVisionPoint position;

    public FirebaseVisionFaceLandmark(int type, FirebaseVisionPoint position) {
        this.type = type;
        this.position = position;
    }

    public int getLandmarkType() { return type; }

    public FirebaseVisionPoint getPosition() { return position; }
}
