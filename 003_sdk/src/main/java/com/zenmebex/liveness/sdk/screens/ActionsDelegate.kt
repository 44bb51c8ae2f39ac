/*
 * Runs the liveness actions named in the launching Intent one at a time, recording a video for
 * each and collecting the files as OzMedia. Face detections arrive through consumeFace and
 * faceCountError. The current BaseAction reports mode changes through actionListener, which drives
 * recording on the host and advances, retries or aborts the check. Per-action and total attempt
 * counters limit restarts. When the queue empties, the collected media, or null if there are none,
 * go to the host, and the journal gets start, restart and single finish entries.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.Context
import android.content.Intent
import android.util.Size
import android.widget.TextView
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.base.common.ResultListener
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.core.FACE_RELATIVE_WIDTH
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.create
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import java.util.LinkedList
import java.util.UUID

class ActionsDelegate(
    intent: Intent,
    private val master: DelegateHost
) {
    /**
     * Entries are enum names of OzLivenessSDK.OzAction; a missing extra gives an empty queue, so
     * init reports noMoreActions(null) at once.
     */
    private var actions: LinkedList<String> = LinkedList(intent.getStringArrayExtra("com.zenmebex.liveness.sdk.ACTIONS")?.toList() ?: emptyList())
    /**
     * Copied before any poll, so journal entries list every action even as the queue shrinks.
     */
    private val logContext = JournalEntry.Context(actions = actions.toList())
    /**
     * attempts limits consecutive failures of one action and is reset on success; totalAttempts
     * counts failures across the whole check and is never reset. Both limits default to 5.
     */
    private var attemptsCount = intent.getIntExtra("com.zenmebex.liveness.sdk.ATTEMPTS", 5)
    private var totalAttemptsCount = intent.getIntExtra("com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS", 5)
    private var attempts = 0
    private var totalAttempts = 0
    var currentAction: BaseAction? = null
    /**
     * Name of the running action, kept so restartCurrentAction can build a fresh instance of the
     * same type.
     */
    private var actionForRestart: String? = null
    private val result = mutableListOf<OzMedia>()

    private val videoListener = object : ResultListener {
        // Acts only when the current action is in SUCCESS mode: the recorded file is kept and the
        // next action starts; in any other mode the callback does nothing.
        override fun onSuccess() {
            if (currentAction?.mode == BaseAction.Mode.SUCCESS) {
                val file = FileHelper.initFile(master.context, currentAction!!.fileName)
                OzLoggerImpl.log("OzLivenessSDK",
                    "Video record success: file ${file.name} exists ${file.exists()}, size ${file.length() / 1024} KB")
                result.add(OzMedia(OzMedia.Type.VIDEO,
                    file.absolutePath,
                    currentAction!!.tag))

                takeNextAction()
            }
        }

        override fun onError(message: String, error: Throwable?) {
            OzLoggerImpl.log("OzLivenessSDK", "Video record error ${error?.message}")
            master.videoRecordError()
        }
    }

    private val actionListener = object : BaseAction.Listener {

        override val scenarioSessionId: String
            get() = master.scenarioSessionId
        override val scenarioContext: JournalEntry.Context
            get() = logContext

        // Example: attemptsCount 5 with attempts 2 gives remainingSingle 3.
        override val logAttempts: JournalEntry.Context.Attempts
            get() = JournalEntry.Context.Attempts(
                remainingSingle = attemptsCount - attempts,
                single = attemptsCount,
                remainingCommon = totalAttemptsCount - totalAttempts,
                common = totalAttemptsCount)

        override fun statusesUpdated(statuses: List<BaseAction.FaceStatus>) {
            // The oval counts as fitted only when the action judges the statuses aligned; with no
            // action it is false.
            master.ozOval.faceFitted = currentAction?.faceAligned(statuses) ?: false
        }

        override fun modeChanged(mode: BaseAction.Mode) {
            // STARTED starts recording under the action's file name; after SUCCESS stops it, the
            // saved video is taken up in videoListener.onSuccess.
            when (mode) {
                BaseAction.Mode.STARTED -> master.startRecordAction(currentAction?.fileName
                    ?: "", videoListener)
                BaseAction.Mode.SUCCESS -> {
                    // Reset so the next action starts with its full per-action allowance.
                    attempts = 0
                    master.stopRecordAction()
                    currentAction?.logStopRecord("Success")
                    currentAction?.logSaveRecord()
                }
                BaseAction.Mode.TIMEOUT -> {
                    // A timeout costs one attempt against both limits.
                    attempts++
                    totalAttempts++
                    master.cancelRecordAction()
                    master.actionTimeOut()
                    currentAction?.logStopRecord("Timeout")
                }
                BaseAction.Mode.ERROR_NO_IMAGE_FOR_ANALYSE -> {
                    // No frame reached analysis, so the camera is flagged in preferences before
                    // the host reinitialises it.
                    PreferencesHelper(master.context)
                        .putBoolean(PreferencesHelper.KEY_CORRUPTED_CAMERA, true)
                    master.forceReinit()
                }
                else -> {}
            }
        }

        // Moving after the start is handled the same way as a frame with no face.
        override fun faceMovedAfterStart() = faceCountError(0)

        override fun hintChanged(hint: Int?) {
            master.showHint(hint)
        }

        override fun changeOvalSizeTo(value: Float) {
            master.ozOval.relativeWidth = value
        }

        override fun startScan(duration: Long) {
            master.ozOval.startScan(duration, master.scanTextView)
        }
    }

    init {
        OzLoggerImpl.logJournal(
            JournalEntry.Builder(JournalEntry.Event.CHECK_START)
                .setScenarioSessionId(master.scenarioSessionId)
                .addContext(logContext)
                .build()
        )
        takeNextAction()
    }

    fun consumeFace(analyzeSize: Size, face: FirebaseVisionFace?) {
        // This only reflects face presence; when a face exists, the action's analysis later calls
        // statusesUpdated, which replaces it with the alignment verdict.
        master.ozOval.faceFitted = face != null

        if (face == null) {
            actionListener.statusesUpdated(emptyList())
        } else {
            currentAction?.analyzeFaceStatus(analyzeSize, face)
        }
    }

    fun faceCountError(count: Int) {
        if (count == 0) {
            currentAction?.noFaceInFrame()
        }
        // Unless the action timed out, any count past PREPARING abandons the recording and
        // restarts the action; during PREPARING only more than one face leads to a hint. Example:
        // count 2 while STARTED restarts rather than hinting.
        if (currentAction?.mode != BaseAction.Mode.TIMEOUT) {
            if (currentAction?.mode != BaseAction.Mode.PREPARING) {
                currentAction?.logStopRecord("Face is out of frame")
                currentAction?.dispose()
                master.cancelRecordAction()
                // Has an effect only if the action already reached SUCCESS, in which case its
                // video is kept and the next action taken.
                videoListener.onSuccess()
                master.restartCamera()
                restartCurrentAction("Face is out of frame")
            } else if (count > 1) {
                master.showHint(R.string.more_than_one_face)
            }
        }
    }

    /**
     * False for the first action only, so every later action restarts the camera.
     */
    private var needRestartCamera = false

    private fun takeNextAction() {
        if (actions.isEmpty()) {
            master.noMoreActions(if (result.isEmpty()) null else result)
        } else {
            // poll cannot return null here because the queue was checked non-empty; valueOf throws
            // for a name that is not an OzAction.
            actionForRestart = actions.poll()!!
            currentAction = actionForRestart?.let {
                OzLivenessSDK.OzAction.valueOf(it).create(
                    actionListener,
                    UUID.randomUUID().toString()
                )
            }
            // FACE_RELATIVE_WIDTH is the oval width used when no action could be created.
            master.ozOval.relativeWidth = currentAction?.faceRelativeWidth ?: FACE_RELATIVE_WIDTH

            if (needRestartCamera) {
                master.restartCamera()
            }
            needRestartCamera = true
        }
    }

    fun restartCurrentAction(messageForJournal: String) {
        // Both limits must still allow a retry; for example attempts 5 of 5 calls
        // attemptsExhausted even if total attempts remain.
        if (totalAttempts < totalAttemptsCount && attempts < attemptsCount) {
            currentAction = actionForRestart?.let {
                // The previous session id is reused, so retries stay in one journal session.
                val actionSessionId = currentAction?.actionSessionId ?: UUID.randomUUID().toString()
                currentAction?.logRestart(messageForJournal)
                OzLivenessSDK.OzAction.valueOf(it).create(
                    actionListener,
                    actionSessionId
                ).apply {
                    // currentAction still refers to the old action here because the assignment
                    // happens after let returns, so the new instance takes over the old file name.
                    currentAction?.fileName?.let {
                        fileName = it
                    }
                }
            }
            master.ozOval.relativeWidth = currentAction?.faceRelativeWidth ?: FACE_RELATIVE_WIDTH
            master.ozOval.faceFitted = false
        } else {
            master.attemptsExhausted()
        }
    }

    fun logCurrentActionError(message: String) {
        currentAction?.logFinish(message)
    }

    /**
     * Ensures CHECK_FINISH is written at most once, however many times the finish is reported.
     */
    private var finishLogged = false
    fun logLivenessCheckFinished(message: String) {
        if (!finishLogged) {
            OzLoggerImpl.logJournal(
                JournalEntry.Builder(JournalEntry.Event.CHECK_FINISH)
                    .setScenarioSessionId(master.scenarioSessionId)
                    .addContext(JournalEntry.Context(actions = logContext.actions, message = message))
                    .build()
            )
            finishLogged = true
        }
    }

    /**
     * Implemented by the hosting screen; restartCamera and forceReinit default to doing nothing.
     */
    interface DelegateHost {
        fun showHint(hint: Int?)
        fun actionTimeOut()
        fun startRecordAction(title: String, listener: ResultListener)
        fun stopRecordAction()
        fun cancelRecordAction()
        fun videoRecordError()
        fun noMoreActions(result: List<OzMedia>?)
        fun attemptsExhausted()
        val ozOval: OzOvalView
        val scanTextView: TextView
        val context: Context
        val scenarioSessionId: String
        fun restartCamera() {}
        fun forceReinit() {}
    }
}
