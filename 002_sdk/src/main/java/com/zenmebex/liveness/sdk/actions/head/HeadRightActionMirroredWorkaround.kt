/*
 * Inverts the plain right-turn action: both completion and the preparing marker need
 * headEulerAngleY above 30 degrees. The hint remains the right-turn text, while the media tag is
 * VideoSelfieLeft, so recordings are labelled with the opposite turn from the instruction shown.
 * Readiness and the hint follow the marker as in the other turn actions.
 */
package com.zenmebex.liveness.sdk.actions.head

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

// Head-right action with the angle sign and media tag of the left turn, for mirrored input
class HeadRightActionMirroredWorkaround(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag = OzMediaTag.VideoSelfieLeft
    override val hintText = R.string.oz_action_head_right_go

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        // A yaw of 35 yields the marker and withholds readiness; a yaw of 5 yields null.
        super.analyzeFaceStatus(analyzedSize, face, listOf(HeadRightFaceStatus.takeIf { face.headEulerAngleY > HEAD_ANGLE_THRESHOLD }))
    }

    override fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean {
        return super.checkFaceIsReady(statuses) &&
                !statuses.contains(HeadRightFaceStatus)
    }

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        return if (statuses.contains(HeadRightFaceStatus))
            R.string.oz_action_hint_dont_left_or_right_head
        else
            null
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        // Strictly above 30, so a yaw of exactly 30 does not complete.
        return face.headEulerAngleY > HEAD_ANGLE_THRESHOLD
    }

    companion object {
        /**
         * Positive, the opposite sign of the plain right action's -30; this sign reverses the
         * direction of both yaw tests.
         */
        private const val HEAD_ANGLE_THRESHOLD = 30
    }

    object HeadRightFaceStatus : FaceStatus
}
