package com.zenmebex.liveness.sdk.actions.eyeblink

import android.util.Log
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import kotlin.math.max
import kotlin.math.min

@Deprecated("")
class EyeBlink(context: CameraActivity) : BaseAction(context) {
    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieEyes
    override val hintText: Int = R.string.oz_action_blink_go
    override val fileName: String by lazy { "EyeBlink.mp4" }
    override val OVAL_MARGIN1_X: Float = 0.15F

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) {
            return false
        }

        with(smartFrame.face!!) {
            val leftOpenProb = leftEyeOpenProbability
            val rightOpenProb = rightEyeOpenProbability
            // The start position needs at least one eye open with probability 0.3 or more.
            // Otherwise the user is asked to open their eyes.
            if (max(leftOpenProb, rightOpenProb) < EYE_OPEN_THRESHOLD) {
                Log.v("OzLivenessSDK", "Blink initial position check failed. Left open prob: $leftOpenProb, Right open prob: $rightOpenProb")
                context.showCenterHintStatus(context.getString(R.string.oz_action_hint_open_eyes_wide))
                return false
            }
        }

        return true
    }

    override fun checkSuccess(): Boolean {
        smartFrame.face?.let {
            val leftOpenProb = it.leftEyeOpenProbability
            val rightOpenProb = it.rightEyeOpenProbability
            // A blink counts only when both eyes read below 0.3. The start check required at least
            // one eye to be at 0.3 or above, so one frame cannot pass both checks. A negative value
            // means the detector could not classify that eye, which is no blink.
            val success = min(leftOpenProb, rightOpenProb) >= 0 && max(leftOpenProb, rightOpenProb) < EYE_BLINK_THRESHOLD
            Log.v("OzLivenessSDK", "Blink success check. Left open prob: $leftOpenProb, Right open prob: $rightOpenProb, success = $success")
            return success
        }
        return false
    }

    companion object {
        /**
         * Both thresholds are 0.3. Changing one without the other changes how far the eyes must
         * move between the start frame and the blink frame.
         */
        const val EYE_BLINK_THRESHOLD = 0.3
        const val EYE_OPEN_THRESHOLD = 0.3
    }
}
