package com.zenmebex.liveness.sdk.actions.head

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class HeadDownAction(context: CameraActivity) : BaseAction(context) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieDown
    override val hintText: Int = R.string.oz_action_head_down_go
    override val fileName: String by lazy { "HeadDown.mp4" }
    override val OVAL_MARGIN1_X: Float = 0.15F

    var r0: Float = 0F

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) {
            return false
        }
        smartFrame.face?.let { r0 = it.r() }
        return true
    }

    // Tilting the head down moves the nose towards the bottom of the box, so the ratio grows.
    override fun checkSuccess(): Boolean = smartFrame.face?.let { it.r() / r0 > COEFFICIENT } ?: false

    // Ratio of the top-to-nose distance to the nose-to-bottom distance of the face box
    private fun FirebaseVisionFace.r(): Float {
        val y = getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE)!!.position.y
        return (y - boundingBox.top) / (boundingBox.bottom - y)
    }

    companion object {
        const val COEFFICIENT = 1.15
    }
}
