/*
 * Runs a smile liveness action: the start check rejects a face already smiling above
 * NO_SMILE_THRESHOLD, and success needs the smiling probability to climb SMILE_THRESHOLD above the
 * lowest value kept in minSmile. Its recording is tagged VideoSelfieSmile and named Smile.mp4.
 */
package com.zenmebex.liveness.sdk.actions.smile

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class SmileAction(context: CameraActivity) : BaseAction(context) {
    override val tag = NetworkMediaTags.VideoSelfieSmile

    override val hintText = R.string.oz_action_smile_go
    override val fileName by lazy { "Smile.mp4" }

    // Lowest smiling probability seen so far; success is measured relative to it
    var minSmile = 1.0f

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) return false

        val smilingProbability = smartFrame.face!!.smilingProbability
        // A face at 0.3 fails here and gets a don't-smile hint, while 0.2 or lower passes.
        if (smilingProbability > NO_SMILE_THRESHOLD) {
            context.showCenterHintStatus(context.getString(R.string.oz_action_hint_dont_smile))
            return false
        }

        return true
    }

    override fun checkSuccess(): Boolean {
        smartFrame.face?.let { face ->
            if (face.smilingProbability < minSmile) {
                minSmile = face.smilingProbability
            }

            // The minimum is lowered before this comparison, so a frame never succeeds against
            // itself; a minimum of 0.1 needs 0.5 or more.
            return face.smilingProbability >= minSmile + SMILE_THRESHOLD
        }

        return false
    }

    override val OVAL_MARGIN1_X: Float = 0.15f

    companion object {
        const val SMILE_THRESHOLD = 0.4
        const val NO_SMILE_THRESHOLD = 0.2
    }
}
