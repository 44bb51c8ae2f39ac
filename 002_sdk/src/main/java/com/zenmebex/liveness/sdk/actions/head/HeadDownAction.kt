/*
 * Detects a head-down movement by comparing a nose-position ratio with a baseline taken while the
 * action is preparing. analyzeFaceStatus retakes that baseline on each preparing frame and adds no
 * statuses of its own. checkCompleted then requires the current ratio to exceed the baseline by
 * more than fifteen percent.
 */
package com.zenmebex.liveness.sdk.actions.head

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

class HeadDownAction(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag = OzMediaTag.VideoSelfieDown
    override val hintText = R.string.oz_action_head_down_go
    private var r0 = 0.0f

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        if (mode === Mode.PREPARING) {
            // Overwritten on every preparing frame, so the baseline is the value from the last
            // frame before the mode changes.
            r0 = r(face)
        }
        super.analyzeFaceStatus(analyzedSize, face, emptyList())
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        // Example: box top 100, bottom 300 and nose at 200 give a baseline of 1.0. Nose at 210
        // gives 110/90 ≈ 1.22, which is above 1.15, so the action completes.
        return r(face) / r0 > COEFFICIENT
    }

    // Ratio of the nose base's distance from the face top to its distance from the face bottom
    private fun r(face: FirebaseVisionFace): Float {
        // The !! throws if the face lacks landmark 6.
        val noseY = face.getLandmark(6)!!.position.y
        return (noseY - face.boundingBox.top) / (face.boundingBox.bottom - noseY)
    }

    companion object {
        private const val COEFFICIENT = 1.15
    }
}
