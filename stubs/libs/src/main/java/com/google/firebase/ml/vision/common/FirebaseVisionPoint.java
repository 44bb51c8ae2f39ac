// Stand-in for Firebase ML Kit's point: a position in the frame, in pixels (only its height is read).
package com.google.firebase.ml.vision.common;

public final class FirebaseVisionPoint {
    private final Float y;

    public FirebaseVisionPoint(Float y) {
        this.y = y;
    }

    public Float getY() { return y; }
}
