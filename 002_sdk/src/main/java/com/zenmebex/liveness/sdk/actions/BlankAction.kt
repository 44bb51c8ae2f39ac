/*
 * Defines a liveness action with no gesture to perform: it completes on the first checked frame
 * whose face statuses pass the inherited readiness check, with its own size settings.
 */
package com.zenmebex.liveness.sdk.actions

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

internal class BlankAction(listener: Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag: OzMediaTag = OzMediaTag.Blank
    override val hintText: Int = R.string.look_at_screen
    override var faceRelativeWidth: Float = 0.45f
    override var sizeToleranceFactor: Float = 0.5f
    override var shortAction: Boolean = true

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        return checkFaceIsReady(statuses)
    }
}
