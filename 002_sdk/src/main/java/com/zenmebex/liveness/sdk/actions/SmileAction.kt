/*
 * Defines a smile liveness action: a face already smiling gets a status that blocks readiness and
 * selects a don't-smile hint, and completion is judged against the lowest smile probability seen.
 */
package com.zenmebex.liveness.sdk.actions

import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

internal class SmileAction(listener: Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag: OzMediaTag = OzMediaTag.VideoSelfieSmile
    override val hintText: Int = R.string.oz_action_smile_go
    private var minSmile: Float = 1.0f

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        val otherStatuses = listOf(
                SmiledFaceStatus.takeIf {
                    // Above 0.2 the face counts as already smiling, so readiness fails until the
                    // probability drops to 0.2 or lower.
                    face.smilingProbability > NO_SMILE_THRESHOLD
                }
        )
        super.analyzeFaceStatus(analyzedSize, face, otherStatuses)
    }

    override fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean {
        return super.checkFaceIsReady(statuses) && !statuses.contains(SmiledFaceStatus)
    }

    override fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? {
        return R.string.oz_action_hint_dont_smile.takeIf{ statuses.contains(SmiledFaceStatus) }
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        // The smile counts once it rises far enough above the lowest value seen so far
        if (face.smilingProbability < minSmile) {
            minSmile = face.smilingProbability
        }
        // Example: if the lowest value seen is 0.1, completion needs 0.5 or more; minSmile starts
        // at 1.0 and is never reset, so the baseline lasts for the instance's life.
        return face.smilingProbability >= minSmile + SMILE_THRESHOLD
    }

    object SmiledFaceStatus : FaceStatus

    companion object {
        private const val SMILE_THRESHOLD = 0.4
        private const val NO_SMILE_THRESHOLD = 0.2
    }
}
