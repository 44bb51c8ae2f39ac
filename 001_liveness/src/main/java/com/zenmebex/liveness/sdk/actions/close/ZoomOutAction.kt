package com.zenmebex.liveness.sdk.actions.close

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class ZoomOutAction(context: CameraActivity) : BaseAction(context) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieZoomOut
    override val hintText: Int = R.string.oz_action_zoom_out_go
    override val fileName: String by lazy { "ZoomOut.mp4" }
    override val OVAL_MARGIN1_X: Float = 0.12F

    // Face width on the last accepted start frame
    var w0: Float = 0F

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) {
            return false
        }
        smartFrame.faceRect?.let { w0 = it.width() }
        return true
    }

    // Moving away makes the face narrower than at the start.
    override fun checkSuccess(): Boolean = smartFrame.faceRect?.width()?.let { width -> w0 / width > COEFFICIENT } ?: false

    companion object {
        const val COEFFICIENT = 1.3
    }
}
