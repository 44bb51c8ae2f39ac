/*
 * Detects a head-up movement the same way as the head-down action, but with the ratio inverted so
 * that the numerator is the distance below the nose base. The baseline is retaken on every
 * preparing frame, and no statuses are added. Completion requires the current ratio to exceed the
 * baseline by more than fifteen percent.
 */
package com.zenmebex.liveness.sdk.actions.head

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

class HeadUpAction(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag = OzMediaTag.VideoSelfieHigh
    override val hintText = R.string.oz_action_head_up_go
    private var r0 = 0f

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        if (mode === Mode.PREPARING) {
            // Keeps only the value from the last preparing frame.
            r0 = r(face)
        }
        super.analyzeFaceStatus(analyzedSize, face, emptyList())
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        // Example: box top 100, bottom 300 and nose at 200 give a baseline of 1.0. Nose at 180
        // gives 120/80 = 1.5, which is above 1.15, so the action completes.
        return r(face) / r0 > COEFFICIENT
    }

    // Ratio of the nose base's distance from the face bottom to its distance from the face top
    private fun r(face: FirebaseVisionFace): Float {
        // The !! throws if the face has no nose-base landmark.
        val noseY = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE)!!.position.y
        return (face.boundingBox.bottom - noseY) / (noseY - face.boundingBox.top)
    }

    companion object {
        private const val COEFFICIENT = 1.15
    }
}
