/*
 * Runs the zoom-out liveness step, asking the user to move the face away. The step starts with
 * FACE_RELATIVE_WIDTH as its target and animates it down to 0.32 over 100 ms, reporting each value
 * to the listener. Once the step has been started for more than a second, each analyzed frame
 * whose face is still too wide adds EvenFarFaceStatus before the base class analysis runs.
 * Completion is decided by checkFaceIsReady.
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

internal class ZoomOutAction(listener: BaseAction.Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag: OzMediaTag = OzMediaTag.VideoSelfieZoomOut
    override val hintText = R.string.oz_action_zoom_out_go

    override var faceRelativeWidth = FACE_RELATIVE_WIDTH
    override var sizeToleranceFactor = 0.5f

    private var animator: ValueAnimator? = null

    override fun analyzeFaceStatus(
        analyzedSize: Size,
        face: FirebaseVisionFace,
        statusesFromDescendants: List<FaceStatus?>
    ) {
        super.analyzeFaceStatus(
            analyzedSize, face, if (mode == Mode.STARTED &&
                System.currentTimeMillis() - startTime > 1000 &&
                face.boundingBox.width() * FACE_SCALE_WIDTH / analyzedSize.width - faceRelativeWidth > 0.07f * sizeToleranceFactor
            ) {
                listOf(EvenFarFaceStatus)
            } else {
                listOf()
            }
        )
    }

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        return checkFaceIsReady(statuses)
    }

    override fun startAction(startRect: Rect) {
        super.startAction(startRect)

        // The animation starts from the current faceRelativeWidth, so calling this again mid-step
        // starts from wherever the target last stopped.
        animator = ValueAnimator.ofFloat(faceRelativeWidth, 0.32f).apply {
            duration = 100
            addUpdateListener {
                faceRelativeWidth = it.animatedValue as Float
                listener.changeOvalSizeTo(faceRelativeWidth)
            }
            start()
        }
    }
}
