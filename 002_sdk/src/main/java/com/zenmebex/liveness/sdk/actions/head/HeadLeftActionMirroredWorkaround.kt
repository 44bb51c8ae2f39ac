/*
 * Runs the same readiness and completion flow as the plain left-turn action, but with the yaw test
 * inverted. Both completion and the preparing marker need headEulerAngleY below -30 degrees. The
 * hint stays the left-turn text while the media tag is VideoSelfieRight, so recorded media carries
 * the opposite turn's tag from the instruction shown.
 */
package com.zenmebex.liveness.sdk.actions.head

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

// Head-left action with the angle sign and media tag of the right turn, for mirrored input
class HeadLeftActionMirroredWorkaround(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag = OzMediaTag.VideoSelfieRight
    override val hintText = R.string.oz_action_head_left_go

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        // A yaw of -40 produces the marker and withholds readiness; a yaw of -20 produces null.
        super.analyzeFaceStatus(analyzedSize, face, listOf(HeadLeftFaceStatus.takeIf { face.headEulerAngleY < HEAD_ANGLE_THRESHOLD }))
    }

    override fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean {
        return super.checkFaceIsReady(statuses) &&
                !statuses.contains(HeadLeftFaceStatus)
    }

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        return if (statuses.contains(HeadLeftFaceStatus))
            R.string.oz_action_hint_dont_left_or_right_head
        else
            null
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        // Strictly below -30, so a yaw of exactly -30 does not complete.
        return face.headEulerAngleY < HEAD_ANGLE_THRESHOLD
    }

    companion object {
        /**
         * Negative, unlike the plain left action's 30; this sign is what flips the direction of
         * both checks.
         */
        private const val HEAD_ANGLE_THRESHOLD = -30
    }

    object HeadLeftFaceStatus : FaceStatus
}
