/*
 * Runs single-face detection on camera frames using the Firebase ML Vision face detector and
 * reports the results through a listener. A frame is submitted only when no detection is in
 * flight, and every other frame is dropped. When exactly one face is found, the listener gets the
 * frame size, the detected box turned into an oval rect, and the face. Any other face count goes
 * to faceCountError instead. A detection failure is logged and still reported as a result whose
 * box and face are null.
 */
package com.zenmebex.liveness.sdk.analyzers

import android.graphics.Rect
import android.util.Size
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.zenmebex.base.analyze.Analyzer
import com.zenmebex.liveness.sdk.core.FACE_ASPECT_RATIO
import com.zenmebex.liveness.sdk.core.FACE_SCALE_WIDTH
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl

internal class FaceAnalyzer : Analyzer<FirebaseVisionImage> {

    companion object {
        private const val TAG = "OzLivenessSDK"
    }

    override var prepared = true

    var listener: Listener? = null

    /**
     * The detector is built on first use. It uses fast mode with all landmarks and classifications
     * but no contours.
     */
    private val faceDetector by lazy {
        FirebaseVisionFaceDetectorOptions.Builder()
                .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                .setContourMode(FirebaseVisionFaceDetectorOptions.NO_CONTOURS)
                .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                .build()
                .run { FirebaseVision.getInstance().getVisionFaceDetector(this) }
    }

    /**
     * This flag is set before submitting a frame and cleared in both callbacks, so at most one
     * detection is pending at a time.
     */
    private var faceDetecting = false

    override fun info() = ""

    override fun analyzeData(data: FirebaseVisionImage) {
        if (!faceDetecting) {
            faceDetecting = true
            faceDetector.detectInImage(data)
                    .addOnSuccessListener { faces ->
                        faceDetecting = false
                        // The result size comes from the image's bitmap, so bounding boxes and
                        // widths are relative to that bitmap.
                        val analyzedSize = Size(data.bitmap.width, data.bitmap.height)
                        // A frame with zero faces or with two or more faces produces no
                        // AnalyzeResult, only the count.
                        if (faces.size == 1) {
                            listener?.onAnalyzed(
                                    AnalyzeResult(
                                            analyzedSize,
                                            faces.firstOrNull()?.boundingBox?.toFaceOvalRect(),
                                            faces.firstOrNull()
                                    )
                            )
                        }
                        else {
                            listener?.faceCountError(faces.size)
                        }
                    }
                    .addOnFailureListener { e ->
                        faceDetecting = false
                        // A failure still sends a result, so the listener keeps receiving frame
                        // sizes even without a face.
                        OzLoggerImpl.log(TAG, "Face detection error ${e.message}")
                        listener?.onAnalyzed(
                                AnalyzeResult(
                                        Size(
                                                data.bitmap.width,
                                                data.bitmap.height
                                        ), null, null
                                )
                        )
                    }
        }
    }

    interface Listener {
        fun onAnalyzed(result: AnalyzeResult)
        fun faceCountError(count: Int)
    }

    /**
     * Here boundingBox is the oval rect, not the raw detector box, and both it and face are null
     * after a failure.
     */
    class AnalyzeResult(
            val analyzedSize: Size,
            val boundingBox: Rect?,
            val face: FirebaseVisionFace?
    )

    private fun Rect.toFaceOvalRect(): Rect {
        // Narrow the detected box and stretch it vertically into the face oval
        val w = width() * FACE_SCALE_WIDTH
        /**
         * For a box centred at (300, 400), with w computed as 160 and h as 200, the result is
         * Rect(220, 300, 380, 500). Coordinates are truncated by toInt.
         */
        val h = w * FACE_ASPECT_RATIO
        return Rect((centerX() - w / 2).toInt(), (centerY() - h / 2).toInt(), (centerX() + w / 2).toInt(), (centerY() + h / 2).toInt())
    }

}
