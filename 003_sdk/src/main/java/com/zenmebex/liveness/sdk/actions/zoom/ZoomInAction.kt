/*
 * Runs the zoom-in liveness step, asking the user to bring the face closer. On start, the target
 * oval width is animated from 0.32 up to FACE_RELATIVE_WIDTH, and each animated value is sent to
 * the listener. Once the step has been started for more than a second, each analyzed frame whose
 * face is too small for the current target adds EvenCloseFaceStatus to the statuses given to the
 * base class. Completion is decided by checkFaceIsReady.
 */
package com.zenmebex.liveness.sdk.actions.zoom

import android.animation.ValueAnimator
import android.graphics.Rect
import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.FACE_RELATIVE_WIDTH
import com.zenmebex.liveness.sdk.core.FACE_SCALE_WIDTH
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

internal class ZoomInAction(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {

    override val tag: OzMediaTag = OzMediaTag.VideoSelfieZoomIn
    override val hintText = R.string.oz_action_zoom_in_go

    override var faceRelativeWidth = 0.32f
    override var sizeToleranceFactor = 0.5f

    private var animator: ValueAnimator? = null

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        return checkFaceIsReady(statuses)
    }

    override fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?>) {
        super.analyzeFaceStatus(
            analyzedSize,
            face,
            if (mode == Mode.STARTED &&
                System.currentTimeMillis() - startTime > 1000 &&
                faceRelativeWidth - face.boundingBox.width() * FACE_SCALE_WIDTH / analyzedSize.width > 0.07f * sizeToleranceFactor
            ) {
                listOf(EvenCloseFaceStatus)
            } else {
                listOf()
            }
        )
    }

    override fun startAction(startRect: Rect) {
        super.startAction(startRect)

        // Each update writes faceRelativeWidth back, so the check above compares against the
        // moving target rather than the starting 0.32.
        animator = ValueAnimator.ofFloat(faceRelativeWidth, FACE_RELATIVE_WIDTH).apply {
            duration = 100
            addUpdateListener {
                faceRelativeWidth = it.animatedValue as Float
                listener.changeOvalSizeTo(faceRelativeWidth)
            }
            start()
        }
    }

}
