/*
 * Runs one liveness action as a state machine fed by face-detector frames. Each frame goes through
 * analyzeFaceStatus, which turns the face box and head angles into statuses, lets updateMode
 * advance the mode, then reports the statuses to the listener. The mode starts as PREPARING and
 * becomes STARTED once the face has stayed aligned for long enough. Subclasses decide when STARTED
 * becomes COMPLETED, and a 500 ms polling loop turns that into SUCCESS or TIMEOUT. Every mode
 * change, hint, scan request and face-moved signal goes out through the Listener.
 */
package com.zenmebex.liveness.sdk2.action

import android.graphics.Rect
import android.util.Size
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.zenmebex.base.utils.OzLogger
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk2.common.CENTER_TOLERANCE
import com.zenmebex.liveness.sdk2.common.CENTER_TOLERANCE_BY_RECORD
import com.zenmebex.liveness.sdk2.common.FACE_RELATIVE_WIDTH
import com.zenmebex.liveness.sdk2.common.FACE_SCALE_WIDTH
import com.zenmebex.liveness.sdk2.common.MAX_FACE_DOWN_RATIO
import com.zenmebex.liveness.sdk2.common.MAX_FACE_ROTATION
import com.zenmebex.liveness.sdk2.common.MAX_FACE_ROTATIONZ
import com.zenmebex.liveness.sdk2.common.MIN_FACE_UP_RATIO
import com.zenmebex.liveness.sdk2.common.SIZE_MINIMAL_BY_RECORD
import java.util.UUID
import kotlin.math.abs

/**
 * Subclasses supply hintText, tag and checkCompleted, and may add statuses of their own through
 * statusesFromDescendants.
 */
abstract class BaseAction(protected val listener: Listener) {

    protected abstract val hintText: Int

    interface FaceStatus
    object CenteredFaceStatus : FaceStatus
    object TooFarFaceStatus : FaceStatus
    object TooCloseFaceStatus : FaceStatus
    object FrontalFaceStatus : FaceStatus

    interface Listener {
        fun statusesUpdated(statuses: List<FaceStatus>)
        fun modeChanged(mode: Mode)
        fun hintChanged(hint: Int?)
        fun changeOvalSizeTo(value: Float)
        fun startScan(duration: Long)
        fun faceMovedAfterStart()
    }

    companion object {

        /**
         * The overall limit in ms, counted from startAction, for reaching SUCCESS before the mode
         * becomes TIMEOUT.
         */
        private const val DURATION = 5_000 // 5 seconds otherwise timeout
        const val MIN_FACE_ALIGNMENT_DURATION = 800 // ms

        private const val TAG = ""
    }

    /**
     * The target value for the measured face width; a measured width more than 0.07 on either side
     * of it is reported as too close or too far.
     */
    open var faceRelativeWidth = FACE_RELATIVE_WIDTH
    var mode: Mode = Mode.PREPARING
        /**
         * The listener is called before the field is assigned, so code that reads mode inside
         * modeChanged still sees the previous value.
         */
        protected set(value) {
            listener.modeChanged(value)
            field = value
            OzLogger.log(TAG, "${this::class.java.simpleName}: mode changed to: $value")
        }
    private var startTime: Long = 0L
    private var startRect: Rect? = null
    private var released = false

    var fileName = "${UUID.randomUUID()}.mp4"

    /**
     * Long.MAX_VALUE means "not yet aligned"; otherwise it holds the time of the first frame in
     * the current run of ready frames.
     */
    private var faceAlignedTime = Long.MAX_VALUE

    init {
        OzLogger.log(TAG, "${this::class.java.simpleName}: started")
        listener.hintChanged(R.string.oz_action_hint_not_centered)
    }

    fun dispose() {
        released = true
    }

    /**
     * Re-arms itself every 500 ms until dispose is called or a final mode is reached. Example:
     * started at 0 and COMPLETED at 1000 gives timeToEnd 2000 at the 3000 tick, which is not below
     * 2000, and 1500 at the 3500 tick, which gives SUCCESS. A completion never lands before about
     * 3 s after the start.
     */
    private fun tick() {
        if (released) return
        val timeToEnd = (startTime + DURATION) - System.currentTimeMillis()
        if (mode == Mode.COMPLETED && timeToEnd < 2_000) {
            mode = Mode.SUCCESS
        } else if (System.currentTimeMillis() - startTime > DURATION) {
            mode = Mode.TIMEOUT
        } else {
            delay(500) { tick() }
        }
    }

    open fun analyzeFaceStatus(
        analyzedSize: Size,
        face: FirebaseVisionFace,
        statusesFromDescendants: List<FaceStatus> = listOf()
    ) {
        val boundingBox: Rect = face.boundingBox

        checkIfFaceMovedAfterStart(analyzedSize, face)

        // Offsets of the face centre from the frame centre. For example, a box centred at x=300 in
        // a 480-wide frame gives deltaX 60, and 60/480 = 0.125, which is then checked against
        // CENTER_TOLERANCE.
        val deltaX = boundingBox.centerX() - (analyzedSize.width / 2)
        val deltaY = boundingBox.centerY() - (analyzedSize.height / 2)

        val isCentered: Boolean =
            abs(deltaX).toFloat() / analyzedSize.width < CENTER_TOLERANCE && abs(deltaY).toFloat() / analyzedSize.height < CENTER_TOLERANCE

        // This local shadows the property, so this.faceRelativeWidth on the next two lines is the
        // target value and not this measurement.
        val faceRelativeWidth = boundingBox.width() * FACE_SCALE_WIDTH / analyzedSize.width

        val isTooClose = faceRelativeWidth - this.faceRelativeWidth > 0.07f
        val isTooFar = this@BaseAction.faceRelativeWidth - faceRelativeWidth > 0.07f

        val faceUpDown = faceUpDownIndicator(face)
        val isFrontal = abs(face.headEulerAngleY) < MAX_FACE_ROTATION
                && abs(face.headEulerAngleZ) < MAX_FACE_ROTATIONZ
                && faceUpDown < MAX_FACE_DOWN_RATIO
                && faceUpDown > MIN_FACE_UP_RATIO

        // Statuses from subclasses come first. Only the statuses that apply are included, so an
        // empty list means none of them held.
        val statuses = statusesFromDescendants + listOfNotNull(
            if (isCentered) CenteredFaceStatus else null,
            if (isTooClose) TooCloseFaceStatus else null,
            if (isTooFar) TooFarFaceStatus else null,
            if (isFrontal) FrontalFaceStatus else null
        )

        // The mode is updated before the listener receives the statuses, so the listener sees
        // statuses that the mode change has already acted on.
        updateMode(face, statuses)

        listener.statusesUpdated(statuses)
    }

    /**
     * Works only after startAction has recorded startRect, whose value is used just as a flag. It
     * uses the looser recording tolerances and fires on every frame that fails them, not only
     * once.
     */
    private fun checkIfFaceMovedAfterStart(analyzedSize: Size, face: FirebaseVisionFace) {
        if (mode == Mode.TIMEOUT || startRect == null) return
        val boundingBox = face.boundingBox
        val deltaX = boundingBox.centerX() - (analyzedSize.width / 2)
        val deltaY = boundingBox.centerY() - (analyzedSize.height / 2)
        val isCentered =
            (abs(deltaX).toFloat() / analyzedSize.width < CENTER_TOLERANCE_BY_RECORD
                    && abs(deltaY).toFloat() / analyzedSize.height < CENTER_TOLERANCE_BY_RECORD)

        val faceRelativeWidth = boundingBox.width() * FACE_SCALE_WIDTH / analyzedSize.width
        val isTooFar = faceRelativeWidth < SIZE_MINIMAL_BY_RECORD

        if (!isCentered || isTooFar) listener.faceMovedAfterStart()

    }

    protected open fun getSpecificPreparingHint(statuses: List<FaceStatus>): Int? = null

    protected open fun updateMode(face: FirebaseVisionFace, statuses: List<FaceStatus>) {
        when (mode) {
            // The hint is sent on every frame. The first ready frame only stamps the time, and a
            // later ready frame more than 800 ms after it starts the action. Any frame that is not
            // ready resets the clock.
            Mode.PREPARING -> {
                listener.hintChanged(getPreparingHint(statuses))
                if (checkFaceIsReady(statuses)) {
                    if (faceAlignedTime == Long.MAX_VALUE) {
                        faceAlignedTime = System.currentTimeMillis()
                    } else if (System.currentTimeMillis() - faceAlignedTime > MIN_FACE_ALIGNMENT_DURATION) {
                        startAction(face.boundingBox)
                    }
                } else faceAlignedTime = Long.MAX_VALUE
            }
            Mode.STARTED -> {
                if (checkCompleted(face, statuses)) {
                    mode = Mode.COMPLETED
                    listener.hintChanged(R.string.oz_action_hint_OK_intermediate)
                }
            }
            else -> return
        }
    }

    protected open fun checkFaceIsReady(statuses: List<FaceStatus>): Boolean {
        return statuses.isNotEmpty()
                && statuses.contains(CenteredFaceStatus)
                && !statuses.contains(TooFarFaceStatus)
                && !statuses.contains(TooCloseFaceStatus)
                && statuses.contains(FrontalFaceStatus)
    }

    protected open fun checkCompleted(
        @Suppress("UNUSED_PARAMETER") face: FirebaseVisionFace,
        @Suppress("UNUSED_PARAMETER") statuses: List<FaceStatus>
    ): Boolean {
        return false
    }

    /**
     * Outside PREPARING this always returns true, whatever the current statuses are.
     */
    internal fun faceAligned(statuses: List<FaceStatus>): Boolean {

        return if (mode == Mode.PREPARING) {
            checkFaceIsReady(statuses)
        } else true
    }

    private fun getPreparingHint(statuses: List<FaceStatus>): Int {

        // The order sets priority: centring is reported before distance, distance before facing
        // straight, and a subclass hint is used only when all of these pass.
        return when {
            statuses.isEmpty() -> R.string.oz_action_hint_not_centered
            !statuses.contains(CenteredFaceStatus) -> R.string.oz_action_hint_not_centered
            statuses.contains(TooFarFaceStatus) -> R.string.oz_action_hint_move_closer
            statuses.contains(TooCloseFaceStatus) -> R.string.oz_action_hint_move_away
            !statuses.contains(FrontalFaceStatus) -> R.string.oz_action_hint_look_straight
            else -> getSpecificPreparingHint(statuses) ?: R.string.oz_action_hint_face_aligned
        }
    }

    /**
     * Ratio of the nose-base distance from the box top to its distance from the box bottom.
     * Example: top 100, bottom 300 and nose y 220 give 120/80 = 1.5. A missing landmark returns
     * 1.5 as well.
     */
    private fun faceUpDownIndicator(face: FirebaseVisionFace): Float {
        val noseBase = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE) ?: return 1.5f
        val noseBaseY = noseBase.position.y
        return (noseBaseY - face.boundingBox.top) / (face.boundingBox.bottom - noseBaseY)
    }

    /**
     * startRect must be set before the mode becomes STARTED, because checkIfFaceMovedAfterStart
     * keys on it. startTime must be set before the first tick, which runs 500 ms later.
     */
    protected open fun startAction(startRect: Rect) {
        this.startRect = startRect
        mode = Mode.STARTED
        listener.hintChanged(hintText)
        startTime = System.currentTimeMillis()
        delay(500) { tick() }
    }

    enum class Mode {
        PREPARING, STARTED, COMPLETED, SUCCESS, TIMEOUT
    }

    abstract val tag: NetworkMediaTags
}
