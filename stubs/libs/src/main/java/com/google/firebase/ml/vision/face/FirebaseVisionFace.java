// Stand-in for Firebase ML Kit's detected face: the values that the face detector stand-in
// computed from the frame's pixels.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;
import java.util.Map;

/**
 * This stub has only these getters, while ML Kit's face also offers getTrackingId and getContour.
 */
public final class FirebaseVisionFace {
    private final Rect boundingBox;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final float smilingProbability;
    private final float leftEyeOpenProbability;
    private final float rightEyeOpenProbability;
    private final Map<Integer, FirebaseVisionFaceLandmark> landmarks;

    FirebaseVisionFace(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ,
                       float smilingProbability, float leftEyeOpenProbability,
                       float rightEyeOpenProbability, Map<Integer, FirebaseVisionFaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() { return boundingBox; }

    public float getHeadEulerAngleY() { return headEulerAngleY; }

    public float getHeadEulerAngleZ() { return headEulerAngleZ; }

    public float getSmilingProbability() { return smilingProbability; }

    public float getLeftEyeOpenProbability() { return leftEyeOpenProbability; }

    public float getRightEyeOpenProbability() { return rightEyeOpenProbability; }

    public FirebaseVisionFaceLandmark getLandmark(int type) { return landmarks.get(type); }
}
