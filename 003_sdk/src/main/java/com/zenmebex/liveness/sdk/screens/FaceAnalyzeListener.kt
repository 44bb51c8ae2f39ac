/*
 * Handles each face analysis result: maps the face box onto the preview and draws it in the oval,
 * shows both eye-open probabilities as text, and forwards the face to the actions delegate. The
 * PositionMapper is built on the first result from the preview's scaled size and the analyzed
 * frame size, then kept on the activity for reuse.
 */
package com.zenmebex.liveness.sdk.screens

import android.util.Size
import android.widget.TextView
import com.zenmebex.base.utils.flipHorizontal
import com.zenmebex.base.utils.toRectF
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.analyzers.FaceAnalyzer
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView
import com.zenmebex.liveness.sdk.widgets.OzOvalView

internal class FaceAnalyzeListener(private val activity: OldActionActivity) : FaceAnalyzer.Listener {
    override fun onAnalyzed(result: FaceAnalyzer.AnalyzeResult) {
        if (activity.positionMapper == null) {
            activity.positionMapper = PositionMapper(
                Size(
                    (activity.findViewById<AutoFitTextureView>(R.id.preview).let { it.width * it.scaleX }).toInt(),
                    (activity.findViewById<AutoFitTextureView>(R.id.preview).let { it.height * it.scaleY }).toInt()
                ),
                result.analyzedSize
            ).apply {
                // dx is the horizontal gap left on each side when the preview is scaled down; a
                // width of 1000 at scaleX 0.8 gives 1000 * 0.2 / 2 = 100.
                dx = (activity.findViewById<AutoFitTextureView>(R.id.preview).let { it.width * (1 - it.scaleX) / 2 }).toInt()
            }
        }

        activity.findViewById<OzOvalView>(R.id.ozOval)
            .faceRect =
                result.boundingBox?.let {
                    activity.positionMapper!!.mapToPreview(it)
                        .let { rect -> flipHorizontal(rect, activity.findViewById<AutoFitTextureView>(R.id.preview).width / 2) }.toRectF()
                }

        val leftOpenProb = result.face?.leftEyeOpenProbability
        val rightOpenProb = result.face?.rightEyeOpenProbability
        val eyesText = "right Eye: ${String.format("%.2f", leftOpenProb)}\n" +
                "left Eye: ${String.format("%.2f", rightOpenProb)}"
        activity.findViewById<TextView>(R.id.logText).text = eyesText
        activity.actionsDelegate.consumeFace(result.analyzedSize, result.face)
    }

    override fun faceCountError(count: Int) {
        activity.actionsDelegate.faceCountError(count)
    }
}
