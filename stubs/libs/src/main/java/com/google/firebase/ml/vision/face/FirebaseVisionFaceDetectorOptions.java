// Stand-in for Firebase ML Kit's detector options. The stand-in detector always finds landmarks
// and classifications, so the options take the calls and change nothing.
package com.google.firebase.ml.vision.face;

public final class FirebaseVisionFaceDetectorOptions {
    public static final int ALL_LANDMARKS = 2;
    public static final int ALL_CLASSIFICATIONS = 2;
    public static final int NO_CONTOURS = 1;
    public static final int FAST = 1;

    private FirebaseVisionFaceDetectorOptions() {
    }

    public static final class Builder {
        public Builder setPerformanceMode(int mode) { return this; }

        public Builder setLandmarkMode(int mode) { return this; }

        public Builder setContourMode(int mode) { return this; }

        public Builder setClassificationMode(int mode) { return this; }

        public FirebaseVisionFaceDetectorOptions build() { return new FirebaseVisionFaceDetectorOptions(); }
    }
}
