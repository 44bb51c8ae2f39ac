/*
 * Adds a blink to the shared action flow. Each frame is classified by eye-open probabilities, and
 * the result is passed to the base analysis as an extra status. While preparing, closed eyes block
 * readiness and produce an "open eyes" hint, so the blink has to happen after the action starts.
 * Once the action has started, one frame with both eyes below the blink threshold completes it.
 */
package com.zenmebex.liveness.sdk2.action

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

class EyeBlinkAction(listener: Listener) : BaseAction(listener) {

    override val hintText = R.string.oz_action_blink_go
    override val tag = NetworkMediaTags.VideoSelfieEyes

    companion object {
        /**
         * The blink threshold is used only by checkCompleted, and the open threshold only during
         * preparation.
         */
        private const val EYE_BLINK_THRESHOLD = 0.3
        private const val EYE_OPEN_THRESHOLD = 0.3
    }

    object EyeBlinkedFaceStatus : FaceStatus

    override fun analyzeFaceStatus(
        analyzedSize: Size,
        face: FirebaseVisionFace,
        statusesFromDescendants: List<FaceStatus>
    ) {
        val leftEye = face.leftEyeOpenProbability
        val rightEye = face.rightEyeOpenProbability
        // Taking the larger value means the status is set only when both eyes are below 0.3. If
        // the detector leaves both eyes unclassified, both values are negative, and the frame
        // counts as closed here.
        val eyesOpen = maxOf(leftEye, rightEye)
        val eyesClosed = eyesOpen < EYE_OPEN_THRESHOLD

        val statuses = listOfNotNull(
            if (eyesClosed) EyeBlinkedFaceStatus else null
        )

        super.analyzeFaceStatus(analyzedSize, face, statuses)
    }

    /**
     * Closed eyes keep the face from being ready, which also resets the base class's alignment
     * timer.
     */
    override fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean {
        return super.checkFaceIsReady(statuses)
                && !statuses.contains(EyeBlinkedFaceStatus)
    }

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        return if (statuses.contains(EyeBlinkedFaceStatus)) R.string.oz_action_hint_open_eyes_wide
        else null
    }

    /**
     * Any single frame with both eyes below the threshold completes the action; the eyes need not
     * reopen. A negative value means the detector could not classify that eye, which is no blink.
     */
    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        val leftEye = face.leftEyeOpenProbability
        val rightEye = face.rightEyeOpenProbability
        val eyesOpen = maxOf(leftEye, rightEye)
        val eyesClosed = eyesOpen < EYE_BLINK_THRESHOLD

        return eyesClosed && minOf(leftEye, rightEye) >= 0
    }
}
