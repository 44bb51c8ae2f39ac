/*
 * Performs the screen's setup in order: creates the actions delegate and face analyzer wired to
 * the activity's listeners, starts the background thread, then opens the camera preview now if the
 * texture is available, or else waits for the surface texture listener.
 */
package com.zenmebex.liveness.sdk.screens

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.analyzers.FaceAnalyzer
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView

class SetupRunnable(
    private val activity: OldActionActivity
) : Runnable {
    override fun run() {
        val intent = activity.intent
        activity.actionsDelegate = ActionsDelegate(intent, activity.delegateListener)
        activity.faceAnalyzer = FaceAnalyzer().apply {
            listener = activity.faceAnalyzeListener
        }

        activity.startBackgroundThread()

        if (activity.findViewById<AutoFitTextureView>(R.id.preview).isAvailable) {
            activity.setCameraPreview()
        } else {
            activity.findViewById<AutoFitTextureView>(R.id.preview).surfaceTextureListener = activity.surfaceTextureListener
        }
    }
}
