/*
 * Runs a queue of liveness actions from the launching Intent one at a time and turns each action's
 * mode changes into record start, stop and cancel calls on the host screen. The init block takes
 * the first action. Face frames come in through consumeFace, and the action reports back through
 * actionListener. A finished recording of an action in SUCCESS is stored as a result before the
 * next action is taken, and an empty queue hands the results to the host. Timeouts and face-count
 * errors retry the same action until the per-action or the overall attempt limit runs out.
 */
package com.zenmebex.liveness.sdk2.screen

import android.content.Context
import android.content.Intent
import android.util.Size
import android.widget.TextView
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.base.common.ResultListener
import com.zenmebex.base.utils.OzLogger
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk2.action.BaseAction
import com.zenmebex.liveness.sdk2.common.FACE_RELATIVE_WIDTH
import com.zenmebex.liveness.sdk2.common.FilesHelper
import com.zenmebex.liveness.sdk2.extensions.create
import com.zenmebex.liveness.sdk2.widget.OzOvalView
import java.util.LinkedList

class ActionsDelegate(
    intent: Intent,
    private val master: DelegateHost
) {
    /**
     * Callbacks into the screen that owns the camera, the recorder and the oval; restartCamera has
     * an empty default body, so hosts need not override it.
     */
    interface DelegateHost {
        val context: Context
        val scanTextView: TextView
        val ozOval: OzOvalView
        fun showHint(hint: Int?)
        fun actionTimeOut()
        fun startRecordAction(title: String, listener: ResultListener)
        fun stopRecordAction()
        fun cancelRecordAction()
        fun videoRecordError()
        fun noMoreActions(result: List<OzMediaResponse>?)
        fun attemptsExhausted()
        fun restartCamera() {}
    }

    //Information Part
    private var actions =
        (intent.getStringArrayExtra(OzLivenessSDK.Extra.EXTRA_ACTIONS)?.toMutableList() ?: mutableListOf())
            .let(::LinkedList)
    /**
     * Both limits default to 5 when the Intent lacks them. attempts counts timeouts of the current
     * action and is reset on SUCCESS, while totalAttempts is never reset, so it counts timeouts
     * across every action.
     */
    private var attemptsCount = intent.getIntExtra(OzLivenessSDK.Extra.EXTRA_ATTEMPTS, 5)
    private var totalAttemptsCount = intent.getIntExtra(OzLivenessSDK.Extra.EXTRA_TOTAL_ATTEMPTS, 5)
    private var attempts = 0
    private var totalAttempts = 0
    /**
     * Name of the action now running, kept so restartCurrentAction can build a fresh instance of
     * it.
     */
    private var actionForRestart: String? = null

    //Result Part
    private val result: MutableList<OzMediaResponse> = mutableListOf()

    //Action Part
    var currentAction: BaseAction? = null
    /**
     * False only until the first action is taken, so the camera is restarted before every action
     * except the first.
     */
    private var needRestartCamera = false

    //Start-Record-Stop-Finished
    private val actionListener = object : BaseAction.Listener {
        override fun modeChanged(mode: BaseAction.Mode) = when (mode) {
            BaseAction.Mode.STARTED -> master.startRecordAction(currentAction?.fileName.orEmpty(), videoListener)
            BaseAction.Mode.SUCCESS -> {
                attempts = 0
                master.stopRecordAction()
            }
            // Both counters rise before the restart check in restartCurrentAction; with
            // attemptsCount 5, the fifth timeout of one action leaves attempts at 5, so the next
            // restart reports exhausted attempts.
            BaseAction.Mode.TIMEOUT -> {
                attempts++
                totalAttempts++

                master.cancelRecordAction()

                master.actionTimeOut()
            }
            else -> Unit
        }

        override fun statusesUpdated(statuses: List<BaseAction.FaceStatus>) {
            // The oval counts as fitted only when the current action judges the statuses aligned;
            // with no action it is false.
            master.ozOval.faceFitted = currentAction?.faceAligned(statuses) ?: false
        }

        override fun faceMovedAfterStart() {
            faceCountError(0) //have to restart whole action
        }

        override fun hintChanged(hint: Int?) {
            master.showHint(hint)
        }

        override fun startScan(duration: Long) {
            master.ozOval.startScan(duration, master.scanTextView)
        }

        override fun changeOvalSizeTo(value: Float) {
            master.ozOval.relativeWidth = value
        }
    }

    private val videoListener = object : ResultListener {
        override fun onSuccess() {
            // Only an action that has reached SUCCESS turns a completed recording into a result;
            // in any other mode the call does nothing. currentAction must be set here.
            if (currentAction!!.mode == BaseAction.Mode.SUCCESS) {
                val file = FilesHelper.initFile(master.context, currentAction!!.fileName).apply {
                    OzLogger.log("OzLivenessSDK", "Video record success: file $name exists ${exists()}, size ${length() / 1024} KB")
                }

                result.add(
                        OzMediaResponse(
                                type = OzMediaResponse.Type.VIDEO,
                                filePath = file.absolutePath,
                                tag = currentAction!!.tag
                        )
                )

                takeNextAction()
            }
        }

        override fun onError(message: String, error: Throwable?) {
            OzLogger.log("OzLivenessSDK", "Video record error ${error?.message}")
            master.videoRecordError()
        }
    }

    init {
        takeNextAction()
    }

    fun consumeFace(analyzeSize: Size, face: FirebaseVisionFace?) {
        // A detected face marks the oval fitted at once. With no face, the empty status list lets
        // the action decide, and a missing action gives false.
        master.ozOval.faceFitted = face != null

        if (face == null) actionListener.statusesUpdated(listOf()) else currentAction?.analyzeFaceStatus(
            analyzeSize,
            face
        )
    }

    fun faceCountError(count: Int) {
        // Face-count errors are ignored once the action has timed out. While preparing, a hint is
        // shown only when there is more than one face; in any other mode the action is disposed,
        // the record is cancelled and the same action is restarted.
        if (currentAction?.mode != BaseAction.Mode.TIMEOUT) {
            if (currentAction?.mode != BaseAction.Mode.PREPARING) {

                currentAction?.dispose()
                master.cancelRecordAction()
                videoListener.onSuccess()

                master.restartCamera()
                restartCurrentAction()
            } else {
                if (count > 1) {
                    master.showHint(R.string.more_than_one_face)
                }
            }
        }
    }

    private fun takeNextAction() {
        if (actions.isNotEmpty()) {
            actions.poll()!!.apply {
                actionForRestart = this
                currentAction = create(OzLivenessSDK.OzAction.valueOf(this), actionListener)
                master.ozOval.relativeWidth = currentAction?.faceRelativeWidth ?: FACE_RELATIVE_WIDTH
            }
            if (needRestartCamera) {
                master.restartCamera()
            }
            needRestartCamera = true
        } else {
            // An empty result list is passed to the host as null.
            master.noMoreActions(if (result.isEmpty()) null else result)
        }
    }

    fun restartCurrentAction() {
        if (totalAttempts < totalAttemptsCount && attempts < attemptsCount) {
            currentAction = actionForRestart?.let { actionStr ->
                create(OzLivenessSDK.OzAction.valueOf(actionStr), actionListener).apply {
                    // The new instance takes over the file name of the instance it replaces, so
                    // the retried record is written to the same file.
                    currentAction?.fileName?.let { currentFileName ->
                        fileName = currentFileName
                    }
                }
            }
            master.ozOval.relativeWidth = currentAction?.faceRelativeWidth ?: FACE_RELATIVE_WIDTH
            master.ozOval.faceFitted = false
        } else {
            master.attemptsExhausted()
        }
    }
}
