/*
 * Runs one liveness action over a stream of face detections: each analyzed frame is reduced to a
 * list of FaceStatus markers, which drive a mode state machine from PREPARING through STARTED and
 * COMPLETED to SUCCESS, or to TIMEOUT or ERROR_NO_IMAGE_FOR_ANALYSE. Mode changes, hints and
 * statuses go out through the Listener, and journal entries record the action's start, face fix,
 * recording start and finish, and outcome. Subclasses supply tag and hintText, and can add
 * statuses through statusesFromDescendants and override checkCompleted. Once the action starts, a
 * tick loop polls every 500 ms, and a 1.5 s watchdog is armed that the next analyzed frame
 * cancels.
 */
package com.zenmebex.liveness.sdk.actions

import android.graphics.Rect
import android.os.AsyncTask
import android.util.Size
import androidx.annotation.StringRes
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.CENTER_TOLERANCE
import com.zenmebex.liveness.sdk.core.CENTER_TOLERANCE_BY_RECORD
import com.zenmebex.liveness.sdk.core.CLOSED_EYES_THRESHOLD
import com.zenmebex.liveness.sdk.core.FACE_RELATIVE_WIDTH
import com.zenmebex.liveness.sdk.core.FACE_SCALE_WIDTH
import com.zenmebex.liveness.sdk.core.MAX_FACE_DOWN_RATIO
import com.zenmebex.liveness.sdk.core.MAX_FACE_ROTATION
import com.zenmebex.liveness.sdk.core.MAX_FACE_ROTATION_Z
import com.zenmebex.liveness.sdk.core.MIN_FACE_UP_RATIO
import com.zenmebex.liveness.sdk.core.SIZE_MINIMAL_BY_RECORD
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.defaultTaskExecutor
import java.util.UUID
import kotlin.math.abs

/**
 * The init block calls the listener during construction, so the listener must already be usable
 * when a subclass is created.
 */
abstract class BaseAction(
        protected val listener: Listener,
        val actionSessionId: String
) {
    /**
     * updateMode reacts only to PREPARING and STARTED, so frames arriving in any other mode change
     * statuses and hints but not the mode.
     */
    enum class Mode {
        PREPARING, STARTED, COMPLETED, SUCCESS, TIMEOUT
        , ERROR_NO_IMAGE_FOR_ANALYSE
    }

    /**
     * The three properties are read for every journal entry this class builds.
     */
    interface Listener {
        val scenarioSessionId: String
        val scenarioContext: JournalEntry.Context
        val logAttempts: JournalEntry.Context.Attempts

        fun statusesUpdated(statuses: List<FaceStatus>)
        fun modeChanged(mode: Mode)
        fun hintChanged(@StringRes hint: Int?)
        fun changeOvalSizeTo(value: Float)
        fun startScan(duration: Long)
        fun faceMovedAfterStart()
    }

    /**
     * The statuses are singleton markers checked with contains. analyzeFaceStatus never produces
     * EvenFar or EvenClose itself; they appear only when passed in statusesFromDescendants.
     */
    interface FaceStatus
    object CenteredFaceStatus : FaceStatus
    object TooFarFaceStatus : FaceStatus
    object TooCloseFaceStatus : FaceStatus
    object EvenFarFaceStatus : FaceStatus
    object EvenCloseFaceStatus : FaceStatus
    object FrontalFaceStatus : FaceStatus
    object ClosedEyesFaceStatus : FaceStatus


    var mode = Mode.PREPARING
        /**
         * The listener is notified before the field is written, so reading mode inside modeChanged
         * still returns the old value. Every assignment notifies, even one that repeats the
         * current value.
         */
        protected set(value) {
            listener.modeChanged(value)
            OzLoggerImpl.log("OzLivenessSDK", "${javaClass.simpleName}: mode changed to: $value")
            field = value
        }
    abstract val tag: OzMediaTag
    var fileName = "${UUID.randomUUID()}.mp4"
    /**
     * This is the target face width as a fraction of frame width; a face counts as too close or
     * too far only when it is more than 0.07 times sizeToleranceFactor away from this target.
     */
    open var faceRelativeWidth = FACE_RELATIVE_WIDTH
    open var sizeToleranceFactor = 1f
    /**
     * A short action may succeed after 1500 ms instead of needing to reach the last 2000 ms of the
     * 5000 ms window; see tick.
     */
    open var shortAction = false
    @get:StringRes protected abstract val hintText: Int
    /**
     * This is 0 until startAction stamps it, and tick measures elapsed time from it.
     */
    protected var startTime = 0L
    /**
     * This stays null until startAction, which keeps checkIfFaceMovedAfterStart inactive during
     * PREPARING.
     */
    private var startRect: Rect? = null
    /**
     * Long.MAX_VALUE means the face is not currently aligned; any other value is when the current
     * unbroken run of ready frames began.
     */
    private var faceAlignedTime = Long.MAX_VALUE

    /**
     * These flags make the record-finish and finish journal entries fire at most once each.
     */
    private var startRecordLogged = false
    private var stopRecordLogged = false
    private var finishLogged = false
    /**
     * Unlike the finish entries, this has no guard, so each call writes a new ACTION_RESTART
     * entry.
     */
    fun logRestart(message: String) {
        val ctx = JournalEntry.Context(
                listener.scenarioContext.actions,
                javaClass.simpleName,
                listener.logAttempts,
                null,
                message
        )
        val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_RESTART)
                .setScenarioSessionId(listener.scenarioSessionId)
                .setActionSessionId(actionSessionId)
                .addContext(ctx)
                .build()
        OzLoggerImpl.logJournal(entry)
    }

    private fun logFixed() {
        val ctx = JournalEntry.Context(
                listener.scenarioContext.actions,
                javaClass.simpleName,
                listener.logAttempts
        )
        val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_FACE_FIXED)
                .setScenarioSessionId(listener.scenarioSessionId)
                .setActionSessionId(actionSessionId)
                .addContext(ctx)
                .build()
        OzLoggerImpl.logJournal(entry)
    }

    /**
     * Setting the flag is what later lets logStopRecord emit ACTION_RECORD_FINISH.
     */
    private fun logStartRecord() {
        startRecordLogged = true
        val ctx = JournalEntry.Context(
                listener.scenarioContext.actions,
                javaClass.simpleName,
                listener.logAttempts
        )
        val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_RECORD_START)
                .setScenarioSessionId(listener.scenarioSessionId)
                .setActionSessionId(actionSessionId)
                .addContext(ctx)
                .build()
        OzLoggerImpl.logJournal(entry)
    }

    fun logSaveRecord() {
        val ctx = JournalEntry.Context(
                listener.scenarioContext.actions,
                javaClass.simpleName,
                listener.logAttempts
        )
        val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_RECORD_SAVED)
                .setScenarioSessionId(listener.scenarioSessionId)
                .setActionSessionId(actionSessionId)
                .addContext(ctx)
                .build()
        OzLoggerImpl.logJournal(entry)
    }

    fun logStopRecord(message: String) {
        // Nothing is logged if recording never started or if its finish was already logged.
        if (!stopRecordLogged && startRecordLogged) {
            val ctx = JournalEntry.Context(
                    listener.scenarioContext.actions,
                    javaClass.simpleName,
                    listener.logAttempts,
                    null,
                    message
            )
            val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_RECORD_FINISH)
                    .setScenarioSessionId(listener.scenarioSessionId)
                    .setActionSessionId(actionSessionId)
                    .addContext(ctx)
                    .build()
            OzLoggerImpl.logJournal(entry)
            stopRecordLogged = true
        }
    }

    fun logFinish(message: String) {
        if (!finishLogged) {
            // Called first so that ACTION_RECORD_FINISH, when still pending, always comes before
            // ACTION_FINISH in the journal.
            logStopRecord(message)
            val ctx = JournalEntry.Context(
                    listener.scenarioContext.actions,
                    javaClass.simpleName,
                    listener.logAttempts,
                    null,
                    message
            )
            val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_FINISH)
                    .setScenarioSessionId(listener.scenarioSessionId)
                    .setActionSessionId(actionSessionId)
                    .addContext(ctx)
                    .build()
            OzLoggerImpl.logJournal(entry)
            finishLogged = true
        }
    }

    init {
        val ctx = JournalEntry.Context(
                listener.scenarioContext.actions,
                javaClass.simpleName,
                listener.logAttempts
        )
        val entry = JournalEntry.Builder(JournalEntry.Event.ACTION_START)
                .setScenarioSessionId(listener.scenarioSessionId)
                .setActionSessionId(actionSessionId)
                .addContext(ctx)
                .build()
        OzLoggerImpl.logJournal(entry)
        OzLoggerImpl.log("OzLivenessSDK", "${javaClass.simpleName}: started")
        // A newly built action always starts with the not-centered hint until the first frame is
        // classified.
        listener.hintChanged(R.string.oz_action_hint_not_centered)
    }

    private var released: Boolean = false

    fun dispose() {
        // Stops the tick loop and the no-image watchdog. Frames can still reach analyzeFaceStatus.
        released = true
        // cancel(true) interrupts the watchdog's sleep; doInBackground swallows the interruption.
        noImageDetectionTask?.cancel(true)
    }

    // Polls every 500 ms until the action succeeds or times out
    private fun tick() {
        if (!released) {
            // Example, normal action: if the action completes 1000 ms after startTime, timeToEnd
            // is 4000, so it keeps ticking until a tick sees more than 3000 ms elapsed and
            // timeToEnd below 2000, then SUCCESS. For a short action the window is 1500 ms with
            // threshold 0, so success needs 1500 ms elapsed.
            val timeToEnd = startTime + (if (shortAction) 1500 else DURATION) - System.currentTimeMillis()
            if (mode == Mode.COMPLETED && timeToEnd < (if (shortAction) 0 else 2000)) {
                mode = Mode.SUCCESS
                logFinish("Action success")
            } else if (System.currentTimeMillis() - startTime > DURATION) {
                mode = Mode.TIMEOUT
                logFinish("Action timeout")
            } else {
                // The loop continues only by rescheduling here, so it ends once SUCCESS or TIMEOUT
                // is set, or when dispose sets released.
                delay(500L) { tick() }
            }
        }
    }

    fun noFaceInFrame() {
        // An empty list maps to the not-centered hint in getPreparingHint.
        listener.hintChanged(getPreparingHint(listOf()))
    }

    open fun analyzeFaceStatus(analyzedSize: Size, face: FirebaseVisionFace, statusesFromDescendants: List<FaceStatus?> = listOf()) {
        // cancel(false) stops onPostExecute from running, so any frame reaching analysis disarms
        // the no-image watchdog.
        noImageDetectionTask?.cancel(false)
        val faceRect = face.boundingBox
        checkIfFaceMovedAfterStart(analyzedSize, face)
        // Each axis compares the center offset as a fraction of the frame size. For example, with
        // a width of 640 and a face centerX of 380, the offset is 60/640 ≈ 0.094 against
        // CENTER_TOLERANCE.
        val isCentered = abs(faceRect.centerX() - analyzedSize.width / 2).toFloat() / analyzedSize.width < CENTER_TOLERANCE && abs(faceRect.centerY() - analyzedSize.height / 2).toFloat() / analyzedSize.height < CENTER_TOLERANCE
        // The two checks share one band. For example, with a faceRelativeWidth of 0.5 and a factor
        // of 1, the face is too close above 0.57 and too far below 0.43, and neither flag is set
        // in between.
        val isTooClose = (faceRect.width() * FACE_SCALE_WIDTH) / analyzedSize.width - faceRelativeWidth > 0.07f * sizeToleranceFactor
        val isTooFar = faceRelativeWidth - (faceRect.width() * FACE_SCALE_WIDTH) / analyzedSize.width > 0.07f * sizeToleranceFactor

        // Either eye below the threshold counts as closed.
        val eyesAreClosed = face.leftEyeOpenProbability < CLOSED_EYES_THRESHOLD || face.rightEyeOpenProbability < CLOSED_EYES_THRESHOLD
        val upDown = faceUpDownIndicator(face)
        // Yaw and roll must be within their limits, and the up/down ratio must lie strictly
        // between MIN_FACE_UP_RATIO and MAX_FACE_DOWN_RATIO.
        val isFrontal = abs(face.headEulerAngleY) < MAX_FACE_ROTATION && abs(face.headEulerAngleZ) < MAX_FACE_ROTATION_Z && upDown < MAX_FACE_DOWN_RATIO && upDown > MIN_FACE_UP_RATIO
        // Subclass statuses come first, then the base ones; nulls from both sources are dropped.
        val statuses = (statusesFromDescendants.filterNotNull() + listOf(
                if (isCentered) CenteredFaceStatus else null,
                if (isTooClose) TooCloseFaceStatus else null,
                if (isTooFar) TooFarFaceStatus else null,
                if (isFrontal) FrontalFaceStatus else null,
                if (eyesAreClosed) ClosedEyesFaceStatus else null)
                ).filterNotNull()
        // updateMode runs before statusesUpdated, so the listener sees any mode change from this
        // frame before the frame's statuses.
        updateMode(face, statuses)
        listener.statusesUpdated(statuses)
    }

    private fun checkIfFaceMovedAfterStart(analyzedSize: Size, face: FirebaseVisionFace) {
        // Once startRect is set, this runs on every frame in every mode except TIMEOUT. It uses
        // the looser _BY_RECORD thresholds and calls faceMovedAfterStart on each failing frame, so
        // repeated calls are possible.
        if (mode != Mode.TIMEOUT) {
            startRect?.let { _ ->
                val faceRect = face.boundingBox
                val isCentered = abs(faceRect.centerX() - analyzedSize.width / 2).toFloat() / analyzedSize.width < CENTER_TOLERANCE_BY_RECORD && abs(faceRect.centerY() - analyzedSize.height / 2).toFloat() / analyzedSize.height < CENTER_TOLERANCE_BY_RECORD
                val isTooFar = (faceRect.width() * FACE_SCALE_WIDTH) / analyzedSize.width < SIZE_MINIMAL_BY_RECORD
                if (!isCentered || isTooFar) {
                    listener.faceMovedAfterStart()
                }
            }
        }
    }

    /**
     * This hook is consulted only after every base check in getPreparingHint passes; returning
     * null keeps the face-aligned hint.
     */
    @StringRes
    protected open fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? = null

    protected open fun updateMode(face: FirebaseVisionFace, statuses: List<FaceStatus>) {
        when (mode) {
            Mode.PREPARING -> {
                listener.hintChanged(getPreparingHint(statuses))
                when {
                    // The face must stay ready for more than MIN_FACE_ALIGNMENT_DURATION. For
                    // example, with ready frames at 0, 300, 700 and 900 ms, the first frame stamps
                    // the time and the frame at 900 ms starts the action (900 > 800); one
                    // non-ready frame in between restarts the count.
                    checkFaceIsReady(statuses) -> {
                        if (faceAlignedTime == Long.MAX_VALUE) {
                            faceAlignedTime = System.currentTimeMillis()
                        } else if (System.currentTimeMillis() - faceAlignedTime > MIN_FACE_ALIGNMENT_DURATION) {
                            startAction(face.boundingBox)
                        }
                    }
                    else -> faceAlignedTime = Long.MAX_VALUE
                }
            }
            Mode.STARTED -> {
                when {
                    // The base checkCompleted always returns false, so completion depends on a
                    // subclass override.
                    checkCompleted(face, statuses) -> {
                        mode = Mode.COMPLETED
                        listener.hintChanged(if (shortAction) R.string.look_at_screen else R.string.oz_action_hint_OK_intermediate)
                    }
                }
                when {
                    // This hint update runs even on the frame that just set COMPLETED, so an Even
                    // status replaces the completion hint.
                    statuses.contains(EvenCloseFaceStatus) || statuses.contains(EvenFarFaceStatus) ->
                        listener.hintChanged(getPreparingHint(statuses))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Ready means the face is centered, frontal, within the size band and has both eyes open.
     */
    protected open fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean = statuses.isNotEmpty()
            && statuses.contains(CenteredFaceStatus)
            && !statuses.contains(TooFarFaceStatus)
            && !statuses.contains(TooCloseFaceStatus)
            && !statuses.contains(ClosedEyesFaceStatus)
            && statuses.contains(FrontalFaceStatus)

    protected open fun checkCompleted(face: FirebaseVisionFace, statuses: List<FaceStatus>): Boolean {
        return false
    }

    internal fun faceAligned(statuses: List<FaceStatus>): Boolean {
        // This is true in every mode except PREPARING; in PREPARING it follows checkFaceIsReady.
        return mode == Mode.PREPARING && checkFaceIsReady(statuses) || mode != Mode.PREPARING
    }

    @StringRes
    private fun getPreparingHint(statuses: List<FaceStatus>): Int {
        // Checks run in priority order, and the first failing condition picks the hint; the Even
        // hints outrank the ordinary size hints.
        if (statuses.isEmpty()) return R.string.oz_action_hint_not_centered
        if (!statuses.contains(CenteredFaceStatus)) return R.string.oz_action_hint_not_centered
        if (statuses.contains(EvenFarFaceStatus)) return R.string.oz_action_hint_move_even_away
        if (statuses.contains(EvenCloseFaceStatus)) return R.string.oz_action_hint_move_even_closer
        if (statuses.contains(TooFarFaceStatus)) return R.string.oz_action_hint_move_closer
        if (statuses.contains(TooCloseFaceStatus)) return R.string.oz_action_hint_move_away
        if (!statuses.contains(FrontalFaceStatus)) return R.string.oz_action_hint_look_straight
        if (statuses.contains(ClosedEyesFaceStatus)) return R.string.oz_action_hint_open_eyes_wide
        return getSpecificPreparingHint(statuses) ?: R.string.oz_action_hint_face_aligned
    }

    // Ratio of the nose-to-top and nose-to-bottom distances in the face box; 1.5 when no nose is found
    private fun faceUpDownIndicator(face: FirebaseVisionFace): Float {
        val nose = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE) ?: return 1.5f
        val topLength = nose.position.y - face.boundingBox.top
        val bottomLength = face.boundingBox.bottom - nose.position.y
        // Example: with a box top of 100, a bottom of 300 and a nose y of 220, the result is
        // 120/80 = 1.5. This is float division, so a nose on the bottom edge gives Infinity rather
        // than an exception.
        return topLength / bottomLength
    }

    protected open fun startAction(startRect: Rect) {
        // startRect is set before the mode changes, so the moved-face check applies from the next
        // frame.
        this.startRect = startRect
        mode = Mode.STARTED
        logFixed()
        logStartRecord()
        listener.hintChanged(hintText)
        startTime = System.currentTimeMillis()
        // The first tick comes 500 ms after startTime is stamped, and ticks are spaced 500 ms
        // apart after that.
        delay(500L) { tick() }
        // The watchdog is armed once per start, so it fires only if no frame is analyzed within
        // 1.5 s of starting.
        startNoImageForAnalyseDetection()
    }

    private var noImageDetectionTask: AsyncTask<Unit, Unit, Unit>? = null
    private fun startNoImageForAnalyseDetection() {
        // Any earlier watchdog is interrupted so that only one is pending.
        noImageDetectionTask?.cancel(true)
        noImageDetectionTask = object : AsyncTask<Unit, Unit, Unit>() {
            override fun doInBackground(vararg params: Unit?) {
                try {
                    Thread.sleep(1500L)
                } catch (e: Exception) {
                }
            }

            override fun onPostExecute(result: Unit?) {
                // onPostExecute runs on the main thread. The field is cleared only if it still
                // refers to this task, so a newer watchdog is kept.
                if (!isCancelled) noImageForAnalyseDetected()
                if (noImageDetectionTask == this) {
                    noImageDetectionTask = null
                }
            }
        }
        noImageDetectionTask?.executeOnExecutor(defaultTaskExecutor)
    }

    private fun noImageForAnalyseDetected() {
        mode = Mode.ERROR_NO_IMAGE_FOR_ANALYSE
    }

    companion object {
        /**
         * These values are in milliseconds.
         */
        private const val DURATION = 5000
        /**
         * Continuous readiness must last longer than this many milliseconds before a PREPARING
         * action starts.
         */
        const val MIN_FACE_ALIGNMENT_DURATION = 800
    }
}
