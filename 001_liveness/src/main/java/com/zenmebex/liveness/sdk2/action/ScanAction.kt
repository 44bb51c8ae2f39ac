/*
 * Scan action: it asks the listener to run the oval's scan bar for 3600 ms, then reports
 * completion once that time has passed.
 */
package com.zenmebex.liveness.sdk2.action

import android.graphics.Rect
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

/**
 * Runs the oval's scan bar once; the action completes when the scan has run its length.
 */
class ScanAction(listener: Listener) : BaseAction(listener) {
    override val tag = NetworkMediaTags.VideoSelfieScan
    override val hintText = R.string.oz_common_null_text
    private var scanCompleted = false

    /**
     * Ignores the face and its statuses; only the elapsed scan time matters.
     */
    override fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>) = scanCompleted

    override fun startAction(startRect: Rect) {
        super.startAction(startRect)
        listener.startScan(SCAN_DURATION)
        // The flag flips 3600 ms after start, the same length given to the scan bar.
        delay(SCAN_DURATION) { scanCompleted = true }
    }

    companion object {
        private const val SCAN_DURATION = 3600L
    }
}
