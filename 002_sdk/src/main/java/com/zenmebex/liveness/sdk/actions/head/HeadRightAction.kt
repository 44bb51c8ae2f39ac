/*
 * Detects a head turn from yaw: the action completes when headEulerAngleY is below -30 degrees.
 * While preparing, the same test adds HeadRightFaceStatus, which makes checkFaceIsReady false and
 * getSpecificPreparingHint return the don't-turn hint. A face that already meets the completion
 * condition is therefore held back from readiness.
 */
package com.zenmebex.liveness.sdk.actions.head

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

class HeadRightAction(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag = OzMediaTag.VideoSelfieRight
    override val hintText = R.string.oz_action_head_right_go

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        // A one-element list: the marker when yaw is below -30 (for example -45), or null
        // otherwise (for example 0).
        super.analyzeFaceStatus(analyzedSize, face, listOf(HeadRightFaceStatus.takeIf { face.headEulerAngleY < HEAD_ANGLE_THRESHOLD }))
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
        // Strict comparison, so a yaw of exactly -30 does not complete.
        return face.headEulerAngleY < HEAD_ANGLE_THRESHOLD
    }

    companion object {
        private const val HEAD_ANGLE_THRESHOLD = -30
    }

    /**
     * Marker singleton, checked by contains in checkFaceIsReady and getSpecificPreparingHint.
     */
    object HeadRightFaceStatus : FaceStatus
}
