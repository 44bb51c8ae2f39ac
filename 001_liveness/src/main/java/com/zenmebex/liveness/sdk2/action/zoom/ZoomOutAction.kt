/*
 * Runs the reverse oval-resize step of the liveness check. After the base start logic, it animates
 * faceRelativeWidth from FACE_RELATIVE_WIDTH down to 0.32 over 100 ms and passes each frame's
 * value to listener.changeOvalSizeTo. Completion is decided by checkFaceIsReady on the face
 * statuses.
 */
package com.zenmebex.liveness.sdk2.action.zoom

import android.animation.ValueAnimator
import android.graphics.Rect

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk2.action.BaseAction
import com.zenmebex.liveness.sdk2.common.FACE_RELATIVE_WIDTH

class ZoomOutAction(listener: BaseAction.Listener) : BaseAction(listener) {

    override val tag: NetworkMediaTags
        get() = NetworkMediaTags.VideoSelfieZoomOut

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean =
        checkFaceIsReady(statuses)

    override val hintText: Int = R.string.oz_action_zoom_out_go

    override var faceRelativeWidth = FACE_RELATIVE_WIDTH
    private var animator: ValueAnimator? = null

    override fun startAction(startRect: Rect) {
        super.startAction(startRect)

        // Each frame writes back into faceRelativeWidth, so after one finished run the field holds
        // 0.32, and calling startAction again would animate from 0.32 to 0.32.
        val animator = ValueAnimator.ofFloat(faceRelativeWidth, 0.32f)
        animator.duration = 100
        animator.addUpdateListener {
            faceRelativeWidth = it.animatedValue as Float
            listener.changeOvalSizeTo(faceRelativeWidth)
        }
        animator.start()
        this.animator = animator
    }
}
