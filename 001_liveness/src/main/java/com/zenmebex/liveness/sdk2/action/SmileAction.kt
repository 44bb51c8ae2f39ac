/*
 * Runs a smile step on top of BaseAction. Any face whose smiling probability exceeds 0.2 is
 * flagged as smiling; the flag makes checkFaceIsReady fail and makes getSpecificPreparingHint
 * return the don't-smile string. Completion is judged separately, against the lowest smiling
 * probability this instance has recorded.
 */
package com.zenmebex.liveness.sdk2.action

import android.util.Size

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

class SmileAction: BaseAction {
    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieSmile
    override val hintText = R.string.oz_action_smile_go
    /**
     * Lowest smiling probability seen so far. It starts at 1.0, the top of the probability range,
     * so the first frame below that becomes the baseline. Nothing here resets it.
     */
    private var minSmile = 1.0f
    object SmiledFaceStatus : FaceStatus

    constructor(listener: Listener) : super(listener)

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus>) {
        val statuses = listOfNotNull(if (face.smilingProbability > NO_SMILE_THRESHOLD) SmiledFaceStatus else null)

        super.analyzeFaceStatus(analyzedSize, face, statuses)
    }

    override fun checkFaceIsReady(statuses: List<FaceStatus>) = super.checkFaceIsReady(statuses)
            && !statuses.contains(SmiledFaceStatus)

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        if (statuses.contains(SmiledFaceStatus)) return R.string.oz_action_hint_dont_smile

        return null
    }

    // Completed once the smile rises far enough above the lowest probability seen so far
    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        if (face.smilingProbability < minSmile) {
            minSmile = face.smilingProbability
        }
        // minSmile plus 0.4, e.g. frames at 0.1 then 0.55 set minSmile to 0.1, and 0.55 >= 0.5
        // completes; a face that only ever sits at 0.7 cannot complete.
        return face.smilingProbability >= minSmile + SMILE_THRESHOLD
    }

    companion object {
        private const val SMILE_THRESHOLD = 0.4
        private const val NO_SMILE_THRESHOLD = 0.2
    }
}
