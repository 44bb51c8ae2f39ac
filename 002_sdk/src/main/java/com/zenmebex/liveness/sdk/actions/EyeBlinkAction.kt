package com.zenmebex.liveness.sdk.actions

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import kotlin.math.max
import kotlin.math.min

internal class EyeBlinkAction(listener: Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag: OzMediaTag = OzMediaTag.VideoSelfieEyes
    override val hintText: Int = R.string.oz_action_blink_go

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        // The more open eye decides, so the face counts as blinked only when both eyes are below
        // 0.3.
        val otherStatuses = listOf(
                EyeBlinkedFaceStatus.takeIf {
                    max(face.leftEyeOpenProbability, face.rightEyeOpenProbability) < EYE_OPEN_THRESHOLD
                }
        )
        super.analyzeFaceStatus(analyzedSize, face, otherStatuses)
    }

    /**
     * Blinked eyes keep the face from being ready, so the action starts from open eyes.
     */
    override fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean {
        return super.checkFaceIsReady(statuses) && !statuses.contains(EyeBlinkedFaceStatus)
    }

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        return R.string.oz_action_hint_open_eyes_wide.takeIf{ statuses.contains(EyeBlinkedFaceStatus) }
    }

    /**
     * Both thresholds are 0.3, so a face that becomes ready with an eye at 0.3 or more completes
     * on the first frame where both eyes fall below 0.3. A negative value means the detector could
     * not classify that eye, which is no blink.
     */
    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        return max(face.leftEyeOpenProbability, face.rightEyeOpenProbability) < EYE_BLINK_THRESHOLD
                && min(face.leftEyeOpenProbability, face.rightEyeOpenProbability) >= 0
    }

    object EyeBlinkedFaceStatus : FaceStatus

    companion object {
        private const val EYE_OPEN_THRESHOLD = 0.3
        private const val EYE_BLINK_THRESHOLD = 0.3
    }
}
