/*
 * Runs a head-up step by measuring the face below the nose base against the face above it, inside
 * the bounding box. Every frame analyzed in PREPARING mode overwrites the baseline ratio.
 * checkCompleted succeeds once the current ratio exceeds the baseline by more than 15%. The action
 * adds no statuses of its own, so readiness and hints are left to BaseAction.
 */
package com.zenmebex.liveness.sdk2.action.head

import android.util.Size

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk2.action.BaseAction

class HeadUpAction: BaseAction {
    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieHigh
    override val hintText = R.string.oz_action_head_up_go
    private var initialRatio = 0.0f

    constructor(listener: Listener) : super(listener)

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus>) {
        if (mode == Mode.PREPARING) {
            initialRatio = noseRatio(face)
        }

        super.analyzeFaceStatus(analyzedSize, face, listOf())
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        val ratio = noseRatio(face)
        // For example, a box from 100 to 300 with the nose at 200 gives a baseline of 1.0; the
        // nose at 190 gives 110/90 ≈ 1.22 > 1.15 and completes.
        return ratio / initialRatio > COEFFICIENT
    }

    // Distance from the nose base to the bottom of the face, relative to the distance from the top to the nose base
    private fun noseRatio(face: FirebaseVisionFace): Float {
        // The !! throws when no nose-base landmark was detected.
        val noseLandmark = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE)!!
        val noseY = noseLandmark.position.y
        return (face.boundingBox.bottom - noseY) / (noseY - face.boundingBox.top)
    }

    companion object {
        private const val COEFFICIENT = 1.15
    }
}
