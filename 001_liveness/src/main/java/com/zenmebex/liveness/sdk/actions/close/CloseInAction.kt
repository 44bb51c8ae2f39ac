package com.zenmebex.liveness.sdk.actions.close

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class CloseInAction(context: CameraActivity) : BaseAction(context) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieZoomIn
    override val hintText: Int = R.string.oz_action_zoom_in_go
    override val fileName: String by lazy { "ZoomIn.mp4" }
    override val OVAL_MARGIN1_X: Float = 0.25F

    // Face width on the last accepted start frame
    var w0: Float = 0F

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) {
            return false
        }
        smartFrame.faceRect?.let { w0 = it.width() }
        return true
    }

    // Coming closer makes the face wider than at the start.
    override fun checkSuccess(): Boolean = smartFrame.faceRect?.width()?.let { width -> width / w0 > COEFFICIENT } ?: false

    companion object {
        const val COEFFICIENT = 1.3
    }
}
