/*
 * Defines a liveness action whose completion ignores the face: startAction asks the listener to
 * run a scan of SCAN_DURATION and starts a timer of the same length.
 */
package com.zenmebex.liveness.sdk.actions

import android.graphics.Rect
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.model.OzMediaTag

internal class ScanAction(listener: Listener, actionSessionId: String) : BaseAction(listener, actionSessionId) {
    override val tag: OzMediaTag = OzMediaTag.VideoSelfieScan
    override val hintText: Int = R.string.oz_common_null_text
    private var scanCompleted = false

    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        return scanCompleted
    }

    override fun startAction(startRect: Rect) {
        super.startAction(startRect)
        listener.startScan(SCAN_DURATION)
        // Frames checked before the timer fires never complete; the flag is never reset, so the
        // instance stays completed afterwards.
        delay(SCAN_DURATION) {
            scanCompleted = true
        }
    }

    companion object {
        private const val SCAN_DURATION = 3600L
    }
}
