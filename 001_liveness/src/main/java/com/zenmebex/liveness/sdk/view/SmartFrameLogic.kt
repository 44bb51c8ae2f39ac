/*
 * Maps a detected face's bounding box from the analysed camera image into view coordinates, then
 * checks it against a reference rectangle. First construct the object, then call
 * setImageDimensions with the image size. For each frame, update stores the face and builds
 * faceRect. compare then sets the centered, tooClose, tooFar and frontal flags from faceRect and
 * the face's head angles. The scales sW, sH, s and dY are shared by these steps and fixed before
 * any frame is handled.
 */
package com.zenmebex.liveness.sdk.view

import android.graphics.RectF
import android.util.Log
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark

@Deprecated("")
class SmartFrameLogic(
    private val originHeight: Int, private val originWidth: Int, private val previewHeight: Int, private
    val previewWidth: Int
) {
    private var mlImageWidth = 1 // camera picture
    private var mlImageHeight = 1

    private var sH = 0F
    private var sW = 0F
    private var s = 0F
    private var dY = 0F
    var scaleFactor = 0F
    var face: FirebaseVisionFace? = null
    var dx = 0F
    var dy = 0F
    var dxy = 0F
    var dw = 0F
    var centered = false
    var tooFar = false
    var tooClose = false
    var frontal = false

    var faceRect: RectF? = null

    fun setImageDimensions(imageWidth: Int, imageHeight: Int) {
        // A zero dimension is ignored, which keeps the previous scales and avoids dividing by
        // zero.
        if (imageWidth == 0 || imageHeight == 0) {
            return
        }
        mlImageWidth = imageWidth
        mlImageHeight = imageHeight
        sH = previewHeight.toFloat() / mlImageHeight
        sW = previewWidth.toFloat() / mlImageWidth
    }

    /**
     * Until setImageDimensions runs, sH and sW come from the origin size divided by an image size
     * of 1.
     */
    init {
        sH = originHeight.toFloat() / mlImageHeight
        sW = originWidth.toFloat() / mlImageWidth
        val z1 = originHeight.toFloat() / previewHeight
        val z2 = originWidth.toFloat() / previewWidth
        // s fits the preview inside the origin view, and dY centres it vertically. With origin
        // 2000x1080 and preview 1280x720, z1 is 1.5625 and z2 is 1.5, so s is 1.5 and dY is (2000
        // - 1920) / 2 = 40.
        s = Math.min(z1, z2) // Image scale factor
        dY = (originHeight - previewHeight * s) / 2
        scaleFactor = 1.0F
        Log.v(
            "OzLivenessSDK",
            "Creating SmartFrameLogic: "
                    + originHeight + ", " + originWidth + ", " + mlImageHeight
                    + ", " + mlImageWidth + ", " + sH + ", " + sW
        )
    }

    /**
     * The flags are cleared first, so a frame with no face leaves all four false and faceRect
     * null.
     */
    fun update(face: FirebaseVisionFace?) {
        this.face = face
        centered = false
        tooClose = false
        tooFar = false
        frontal = false

        if (face == null) {
            faceRect = null
            return
        }
        updateRect(face)
    }

    /**
     * compare should follow update. If faceRect is null it returns early and leaves the flags as
     * update reset them.
     */
    fun compare(refRect: RectF, ovalScale: Float = 1.0F, thresholdScale: Float = 1.0F) {
        if (faceRect == null) {
            return
        }
        // dx and dy are centre offsets as fractions of the origin width and height. dxy keeps the
        // larger magnitude.
        dx = (refRect.centerX() - faceRect!!.centerX()) / originWidth
        dy = (refRect.centerY() - faceRect!!.centerY()) / originHeight
        dxy = Math.max(Math.abs(dx), Math.abs(dy))
        val w1 = ovalScale * (refRect.right - refRect.left)
        val w2 = (faceRect!!.right - faceRect!!.left)
        // dw is positive when the face is wider than the reference width scaled by ovalScale.
        dw = (w2 - w1) / originWidth
        Log.v("OzLivenessSDK", "SmartFrame. Translated face faceRect: " + faceRect + ", Smart frame faceRect: " + refRect)
        Log.v("OzLivenessSDK", "SmartFrame. Relative deviations: X: " + dx + ", Y: " + dy + ", W: " + dw)
        Log.v("OzLivenessSDK", "faceUpDownIndicator: ${faceUpDownIndicator(face!!)}")
        Log.v("OzLivenessSDK", "headEulerAngleY: ${face?.headEulerAngleY ?: 0.0F}")
        Log.v("OzLivenessSDK", "headEulerAngleZ: ${face?.headEulerAngleZ ?: 0.0F}")

        // thresholdScale widens or narrows the centring tolerance. For example, dxy 0.05 is below
        // 0.08, so the face counts as centered.
        centered = dxy < XY_TOLERANCE * thresholdScale
        // The size checks are symmetric. dw 0.12 gives tooClose, dw -0.12 gives tooFar, and
        // anything within ±0.1 sets neither.
        tooClose = dw > SIZE_TOLERANCE
        tooFar = -dw > SIZE_TOLERANCE
        val r = faceUpDownIndicator(face!!)
        // frontal needs small yaw and roll, and a nose ratio strictly between 1.0 and 2.0.
        frontal = Math.abs(face?.headEulerAngleY ?: 0.0F) < MAX_FACE_ROTATION
                && Math.abs(face?.headEulerAngleZ ?: 0.0F) < MAX_FACE_ROTATIONZ
                && r < MAX_FACE_DOWN_RATIO
                && r > MIN_FACE_UP_RATIO
    }

    /**
     * The ratio is the nose-base distance from the box top divided by its distance to the box
     * bottom. If no nose is found, it returns 1.5, which lies inside the accepted range.
     */
    private fun faceUpDownIndicator(face: FirebaseVisionFace): Float {
        val nose = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE)
        if (nose == null) {
            Log.d("OzLivenessSDK", "Nose is not detected")
            return 1.5F
        }
        return (nose.position.y - face.boundingBox.top) / (face.boundingBox.bottom - nose.position.y)
    }


    private fun updateRect(face: FirebaseVisionFace) {
        val fb = face.boundingBox
        // The x coordinate is mirrored horizontally inside the image before scaling. y is scaled
        // and then shifted by dY.
        val centerX = (mlImageWidth - fb.centerX()) * sW * s
        val centerY = fb.centerY() * sH * s + dY
        val ar1 = previewHeight.toFloat() / previewWidth
        val ar2 = mlImageHeight.toFloat() / mlImageWidth
        val ar = ar1 / ar2

        // The half width comes from the box's half width, scaled to the view. It is then corrected
        // by the preview-to-image aspect ratio and adjusted by FACE_SCALE_WIDTH and scaleFactor.
        // The height is set to 1.6 times the width.
        val halfWidth =
            (fb.centerX().toFloat() - fb.left) * sW * s * FACE_SCALE_WIDTH * ar * scaleFactor
        val halfHeight = halfWidth * 1.6F
        faceRect = RectF(
            centerX - halfWidth,
            centerY - halfHeight,
            centerX + halfWidth,
            centerY + halfHeight
        )
    }

    companion object {
        const val FACE_SCALE_WIDTH = 0.79F

        const val MAX_FACE_ROTATION = 15.0F // Face rotation in degrees

        const val MAX_FACE_ROTATIONZ = 20.0F

        const val MIN_FACE_UP_RATIO = 1.0F

        const val MAX_FACE_DOWN_RATIO = 2.0F

        // x or y: relative to view
        const val XY_TOLERANCE = 0.08F

        // width: relative to view
        const val SIZE_TOLERANCE = 0.1F
    }
}
