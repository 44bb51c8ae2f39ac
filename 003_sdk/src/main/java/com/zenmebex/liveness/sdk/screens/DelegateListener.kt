/*
 * Carries calls from ActionsDelegate into OldActionActivity: it shows hints, starts, stops or
 * cancels video recording, restarts the camera preview and ends the session with a result code.
 * Views and context are looked up from the activity on each access. Recording outcomes go back
 * through the listener saved by startRecordAction, so a stop, timeout or start failure reaches the
 * delegate only after that call.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.Context
import android.widget.TextView
import com.zenmebex.base.common.ResultListener
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.widgets.OzOvalView

/**
 * Implementation of [ActionsDelegate.DelegateHost].
 *
 * Object of the class is a listener between [ActionsDelegate] and [OldActionActivity]
 */
internal class DelegateListener(private val activity: OldActionActivity) : ActionsDelegate.DelegateHost {
    /**
     * Set only by startRecordAction and never cleared, so each later stop or timeout reports to
     * the latest listener.
     */
    private var videoListener: ResultListener? = null
    override val context: Context get() = activity.baseContext
    override val ozOval: OzOvalView get() = activity.findViewById(R.id.ozOval)

    override val scenarioSessionId: String get() = activity.scenarioSessionId

    override val scanTextView: TextView get() = activity.findViewById(R.id.scanHint)

    override fun showHint(hint: Int?) = activity.runOnUiThread {
        if (hint == null) {
            activity.findViewById<TextView>(R.id.centerHint).text = ""
        } else {
            activity.findViewById<TextView>(R.id.centerHint).text = activity.getLocalizedString(hint)
        }
    }

    override fun actionTimeOut() {
        OzLoggerImpl.log("OzLivenessSDK", "action time out")
        activity.showMessageDialogTimeout()
        // A timeout reports success, not an error, to the pending recording listener, and then the
        // preview is restarted.
        videoListener?.onSuccess()
        restartCamera()
    }

    override fun startRecordAction(title: String, listener: ResultListener) {
        videoListener = listener
        val isStarted = activity.startRecord()
        if (!isStarted) {
            // A failed start reports an error with an empty message and no cause.
            videoListener?.onError("", null)
        }
    }

    override fun stopRecordAction() = delay(1) {
        // Stopping is deferred through delay(1), and its result, success or error, goes to the
        // listener stored by startRecordAction.
        val isStopped = activity.stopRecord()
        if (isStopped) {
            videoListener?.onSuccess()
        } else {
            videoListener?.onError("", null)
        }
    }

    override fun cancelRecordAction() {
        OzLoggerImpl.log("OzLivenessSDK", "cancel record. isRec = ${activity.isRec}")
        // Stops only while recording is active and sends nothing to videoListener.
        if (activity.isRec) {
            activity.stopRecord()
        }
    }

    override fun videoRecordError() {
        OzLoggerImpl.log("OzLivenessSDK", "listener: video record error")
        activity.shutDown(OzLivenessResultCode.VIDEO_RECORD_ERROR)
        activity.finish()
    }

    override fun noMoreActions(result: List<OzMedia>?) {
        OzLoggerImpl.log("OzLivenessSDK", "no more actions. has result ${result != null}")
        // A non-null result ends with SUCCESS and carries the media; null ends with NO_ACTIONS_ERROR.
        if (result != null) {
            activity.shutDown(OzLivenessResultCode.SUCCESS, result)
        } else {
            activity.shutDown(OzLivenessResultCode.NO_ACTIONS_ERROR)
        }
    }

    override fun attemptsExhausted() = activity.shutDown(OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR)

    override fun restartCamera() {
        OzLoggerImpl.log("OzLivenessSDK", "try to restart camera preview")
        try {
            delay(2) {
                activity.startPreview()
            }
        } catch (ex: Exception) {
            activity.onError(ex)
        }
    }

    override fun forceReinit() {
        // Flags the camera as corrupted and relaunches the screen with request code 1 and the same
        // actions from the intent extra; a missing extra gives an empty list, and an unknown name
        // makes valueOf throw.
        activity.hasCorruptedCamera = true
        activity.startActivityForResult(
            OzLivenessSDK.createStartIntent(
                activity,
                activity.intent.getStringArrayExtra("com.zenmebex.liveness.sdk.ACTIONS")
                    ?.map(OzLivenessSDK.OzAction::valueOf) ?: listOf()
            ),
            1
        )
    }

}
