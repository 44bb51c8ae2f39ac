/*
 * Runs a head-turn step judged only on the face's Y Euler angle. It is tagged VideoSelfieRight
 * while its prompt is the head-left string. A yaw below -30 is flagged as a status, which makes
 * checkFaceIsReady fail and selects the don't-turn hint. The same condition is the completion
 * test, so the head must start near the front and then pass -30.
 */
package com.zenmebex.liveness.sdk2.action.head

import android.util.Size

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk2.action.BaseAction

class HeadLeftActionMirroredWorkaround: BaseAction {
    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieRight
    override val hintText = R.string.oz_action_head_left_go
    object HeadLeftFaceStatus : FaceStatus

    constructor(listener: Listener) : super(listener)

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus>) {
        // The flag is set only past the threshold: -35 is flagged, while -25 or any positive yaw
        // is not.
        val statuses = listOfNotNull(if (face.headEulerAngleY < HEAD_ANGLE_THRESHOLD) HeadLeftFaceStatus else null)

        super.analyzeFaceStatus(analyzedSize, face, statuses)
    }

    override fun checkFaceIsReady(statuses: List<FaceStatus>) = super.checkFaceIsReady(statuses)
            && !statuses.contains(HeadLeftFaceStatus)

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        if (statuses.contains(HeadLeftFaceStatus)) return R.string.oz_action_hint_dont_left_or_right_head

        return null
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        // Uses the same comparison as the status flag, so a yaw of -35 completes and -30 exactly
        // does not.
        return face.headEulerAngleY < HEAD_ANGLE_THRESHOLD
    }

    companion object {
        private const val HEAD_ANGLE_THRESHOLD = -30
    }
}
