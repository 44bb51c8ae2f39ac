// Stand-in for Firebase ML Kit's detector options. The stand-in detector always finds landmarks
// and classifications, so the options are only kept.
package com.google.firebase.ml.vision.face;

public final class FirebaseVisionFaceDetectorOptions {
    public static final int NO_LANDMARKS = 1;
    public static final int ALL_LANDMARKS = 2;
    public static final int NO_CLASSIFICATIONS = 1;
    public static final int ALL_CLASSIFICATIONS = 2;
    public static final int NO_CONTOURS = 1;
    public static final int ALL_CONTOURS = 2;
    public static final int FAST = 1;
    public static final int ACCURATE = 2;

    final int performanceMode;
    final int landmarkMode;
    final int contourMode;
    final int classificationMode;

    private FirebaseVisionFaceDetectorOptions(Builder builder) {
        performanceMode = builder.performanceMode;
        landmarkMode = builder.landmarkMode;
        contourMode = builder.contourMode;
        classificationMode = builder.classificationMode;
    }

    public static final class Builder {
        private int performanceMode = FAST;
        private int landmarkMode = NO_LANDMARKS;
        private int contourMode = NO_CONTOURS;
        private int classificationMode = NO_CLASSIFICATIONS;

        public Builder setPerformanceMode(int mode) { performanceMode = mode; return this; }

        public Builder setLandmarkMode(int mode) { landmarkMode = mode; return this; }

        public Builder setContourMode(int mode) { contourMode = mode; return this; }

        public Builder setClassificationMode(int mode) { classificationMode = mode; return this; }

        public FirebaseVisionFaceDetectorOptions build() { return new FirebaseVisionFaceDetectorOptions(this); }
    }
}
