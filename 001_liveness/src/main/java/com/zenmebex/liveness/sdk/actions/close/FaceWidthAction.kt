package com.zenmebex.liveness.sdk.actions.close

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity

/**
 * An action done by changing the distance to the camera: the face's width must grow (coming
 * closer) or shrink (moving away) by COEFFICIENT against the last accepted start frame.
 */
@Deprecated("")
abstract class FaceWidthAction(context: CameraActivity, private val closer: Boolean) : BaseAction(context) {

    // Face width on the last accepted start frame
    var w0: Float = 0F

    override fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
        if (!super.checkInitialFacePosition(faces)) {
            return false
        }
        smartFrame.faceRect?.let { w0 = it.width() }
        return true
    }

    override fun checkSuccess(): Boolean = smartFrame.faceRect?.width()?.let { width ->
        (if (closer) width / w0 else w0 / width) > COEFFICIENT
    } ?: false

    companion object {
        const val COEFFICIENT = 1.3
    }
}
