/*
 * Feeds camera frames to an ML Kit face detector and turns each finished detection into one
 * listener callback. Only one detection runs at a time; frames that arrive while it is pending are
 * dropped. When exactly one face is found, its bounding box is reshaped into an oval-sized rect
 * and reported with the face and the frame's bitmap size. Any other face count goes to
 * faceCountError. A detector failure is logged and reported as a result with no rect and no face.
 */
package com.zenmebex.liveness.sdk2.analyzer

import android.graphics.Rect
import android.util.Size

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.zenmebex.base.analyze.Analyzer
import com.zenmebex.base.utils.OzLogger
import com.zenmebex.liveness.sdk2.common.FACE_ASPECT_RATIO
import com.zenmebex.liveness.sdk2.common.FACE_SCALE_WIDTH

class FaceAnalyzer : Analyzer<FirebaseVisionImage> {
    /**
     * The detector is created on the first analyzeData call. It uses fast mode with all landmarks
     * and classifications and no contours.
     */
    private val faceDetector: FirebaseVisionFaceDetector by lazy {
        val options = FirebaseVisionFaceDetectorOptions.Builder()
            .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
            .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
            .setContourMode(FirebaseVisionFaceDetectorOptions.NO_CONTOURS)
            .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
            .build()

        FirebaseVision.getInstance().getVisionFaceDetector(options)
    }

    override var prepared: Boolean = true

    /**
     * Set before detection starts and cleared in both the success and failure callbacks, so a
     * failed task cannot block later frames.
     */
    private var faceDetecting = false
    /**
     * When this is null, results and errors are silently discarded by the safe calls.
     */
    var listener: Listener? = null

    override fun analyzeData(data: FirebaseVisionImage) {
        // This is a drop guard, not a queue: skipped frames are never analysed later.
        if (!faceDetecting) {
            faceDetecting = true
            faceDetector.detectInImage(data)
                .addOnSuccessListener { faces ->
                    faceDetecting = false
                    val analyzedSize = Size(data.bitmap.width, data.bitmap.height)
                    // With exactly one face, both firstOrNull calls return that face, so the rect
                    // and the face are non-null here.
                    if (faces.size == 1) {
                        listener?.onAnalyzed(
                            AnalyzeResult(
                                analyzedSize,
                                faces.firstOrNull()?.boundingBox?.toFaceOvalRect(),
                                faces.firstOrNull()
                            )
                        )
                    } else {
                        // Both zero faces and two or more faces end up here, with the actual
                        // count.
                        listener?.faceCountError(faces.size)
                    }
                }
                .addOnFailureListener { e ->
                    faceDetecting = false
                    OzLogger.log(TAG, "Face detection error ${e.message}")
                    // A failure reaches onAnalyzed rather than faceCountError, so listeners see a
                    // result with both fields null.
                    listener?.onAnalyzed(AnalyzeResult(Size(data.bitmap.width, data.bitmap.height), null, null))
                }
        }
    }

    // Builds an oval rect centred on the face box: 0.79 of its width, with height 1.6 times that width
    private fun Rect.toFaceOvalRect(): Rect {
        // Only the box width sets the size, and the box height is ignored. The oval's proportions
        // therefore come from FACE_ASPECT_RATIO whatever shape the detector returns.
        val faceOvalWidth = this.width() * FACE_SCALE_WIDTH
        val faceOvalHeight = faceOvalWidth * FACE_ASPECT_RATIO

        // toInt truncates each edge toward zero, so the rect can differ by a pixel from the exact
        // float size.
        return Rect(
            (this.centerX() - faceOvalWidth / 2).toInt(),
            (this.centerY() - faceOvalHeight / 2).toInt(),
            (this.centerX() + faceOvalWidth / 2).toInt(),
            (this.centerY() + faceOvalHeight / 2).toInt()
        )
    }

    /**
     * boundingBox holds the derived oval rect, not the detector's raw face box.
     */
    class AnalyzeResult(val analyzedSize: Size, val boundingBox: Rect?, val face: FirebaseVisionFace?)

    /**
     * Each detection that completes successfully calls exactly one of these methods, and a failed
     * detection calls onAnalyzed.
     */
    interface Listener {
        fun onAnalyzed(result: AnalyzeResult)
        fun faceCountError(count: Int)
    }

    override fun info(): String {
        return ""
    }

    companion object {
        private const val TAG = "OzLivenessSDK"
    }
}
