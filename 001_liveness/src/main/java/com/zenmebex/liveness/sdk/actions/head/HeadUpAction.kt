/*
 * Detects an upward head tilt by comparing where the nose sits in the face box against a baseline.
 * checkInitialFacePosition stores the baseline ratio in r0 once the base check passes.
 * checkSuccess then passes when the current ratio exceeds r0 by the COEFFICIENT factor, so the
 * start check must run first.
 */
package com.zenmebex.liveness.sdk.actions.head

import android.util.Log
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class HeadUpAction(context: CameraActivity) : BaseAction(context) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieHigh
    override val hintText: Int = R.string.oz_action_head_up_go
    override val fileName: String by lazy { "HeadUp.mp4" }
    override val OVAL_MARGIN1_X: Float = 0.15F

    var r0: Float = 0F

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) {
            return false
        }
        smartFrame.face?.let { r0 = it.r() }
        return true
    }

    override fun checkSuccess(): Boolean {
        smartFrame.face?.let {
            val r = it.r()
            Log.v("HEAD UP", "r = {$r} \n r0 = {$r0} \n r0*coef = {${r0 * COEFFICIENT}}")
            // For example, with r0 = 1.0, a frame with r = 1.2 gives 1.2 > 1.15 and succeeds,
            // while r = 1.1 does not.
            if (r / r0 > COEFFICIENT) return true
        }
        return false
    }

    // Ratio of the nose-to-bottom distance to the top-to-nose distance of the face box
    private fun FirebaseVisionFace.r(): Float {
        // The NOSE_BASE landmark must be detected, or this throws. A higher nose base gives a
        // larger d2 / d1.
        val y = getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE)!!.position.y
        val d1 = y - boundingBox.top
        val d2 = boundingBox.bottom - y
        return d2 / d1
    }

    companion object {
        const val COEFFICIENT = 1.15
    }

}
