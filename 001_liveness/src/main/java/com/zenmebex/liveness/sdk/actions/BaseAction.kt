/*
 * Drives one liveness action on the camera screen as a state machine held in mode. Each
 * face-detection result goes to onDetectionCompleted, which updates the oval overlay. While
 * aligning, it waits for one well-placed face before startRecording starts the video and a
 * five-second timer. Once a subclass's checkSuccess holds, the mode becomes detected. The timer's
 * tick or finish then calls stop, which passes the result to the activity's nextAction.
 */
package com.zenmebex.liveness.sdk.actions

import android.os.CountDownTimer
import android.util.Log

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk.view.SmartFrameLogic
import com.zenmebex.liveness.sdk.view.oval.OzOvalView

import kotlin.math.abs

@Deprecated("")
abstract class BaseAction(val context: CameraActivity) {

	/**
	 * Values of mode. Aligning waits for a good face and detecting runs once recording starts.
	 * Detected and timeout are the end states that stop reports as success or failure.
	 */
	companion object {
		const val MODE_ALIGNING_FACE = 1
		const val MODE_DETECTING_ACTION = 2
		const val MODE_ACTION_DETECTED = 3
		const val MODE_TIMEOUT = 4

		const val MIN_FACE_ALIGNMENT_MILLIS = 800
	}

	internal abstract val tag: NetworkMediaTags
	abstract val hintText: Int
	abstract val fileName: String
	abstract  val OVAL_MARGIN1_X: Float

	var mode: Int = MODE_ALIGNING_FACE
		set(value) {
			Log.d("OzLivenessSDK", "Setting mode: $value, (${javaClass}) filename: $fileName")
			field = value
		}

	init {
		Log.d("OzLivenessSDK", "Setting mode: $mode, (${javaClass}) ")
	}

	/**
	 * Runs 5000 ms with a tick every 500 ms; it is started by startRecording, and either callback
	 * below ends it with stop.
	 */
	val countDownTimer = object : CountDownTimer(5000, 500) {
		override fun onFinish() {
			try {
				if (mode != MODE_ACTION_DETECTED) {
					mode = MODE_TIMEOUT
				}
				Log.v("OzLivenessSDK", "Action: $tag, time is out. Mode = $mode")
				stop()
			} catch (e: Exception) {
				context.onError(e)
			}
		}

		override fun onTick(millisUntilFinished: Long) {
			try {
				// An action found early still ends only once less than 2000 ms remain, so
				// recording lasts about 3 s at least; cancelling first keeps onFinish from calling
				// stop a second time.
				if (mode == MODE_ACTION_DETECTED && millisUntilFinished < 2000) {
					Log.v("OzLivenessSDK", "Действие найдено до истечения времени.")
					this.cancel()
					stop()
				}
			} catch (e: Exception) {
				context.onError(e)
			}
		}
	}

	/**
	 * The default never succeeds, so without an override the action ends in timeout.
	 */
	open fun checkSuccess() = false

	val smartFrame: SmartFrameLogic by lazy { context.smartFrameLogic }
	/**
	 * Starts 800 ms in the past, so the first aligned frame sees 800 ms plus the time elapsed
	 * since construction and can start recording at once. After a misaligned frame it holds -1,
	 * and alignment must then last over 800 ms.
	 */
	private var faceAlignmentMoment = System.currentTimeMillis() - MIN_FACE_ALIGNMENT_MILLIS

	open fun onDetectionCompleted(faces: List<FirebaseVisionFace>) {
		smartFrame.update(faces.firstOrNull())
		smartFrame.compare(context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).rectBounds, context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).scaleX)
		context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).tolerance = 0.1F
		context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).userFaceRect = smartFrame.faceRect
		context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).invalidate()

		when (mode) {
			MODE_ALIGNING_FACE -> {
				if (checkInitialFacePosition(faces)) {
					context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).isTrueFace = true
					if (faceAlignmentMoment < 0) {
						faceAlignmentMoment = System.currentTimeMillis()
					} else {
						val millisAligned = System.currentTimeMillis() - faceAlignmentMoment
						if (millisAligned > MIN_FACE_ALIGNMENT_MILLIS) {
							startRecording()
						}
					}
				} else {
					context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).isTrueFace = false
					faceAlignmentMoment = -1
				}

				context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).invalidate()
			}
			MODE_DETECTING_ACTION -> {
				// Success is checked only in detecting mode; once detected, later frames leave the
				// mode alone and the timer decides when to stop.
				if (checkEarlyTermination()) {
					mode = MODE_ACTION_DETECTED
					context.showCenterHintStatus(context.getString(R.string.oz_action_hint_OK_intermediate))
				}
			}
		}
	}

	open fun checkEarlyTermination() = checkSuccess()

	open fun checkInitialFacePosition(faces: List<FirebaseVisionFace>): Boolean {
		// Checks run in order and the first failing one picks the hint, e.g. a face both too far
		// and off centre gets the move-closer hint; 0 means all checks passed.
		val faceDataResId = when {
			faces.size != 1 -> R.string.oz_action_hint_not_centered
			smartFrame.tooFar && abs(smartFrame.dw) > smartFrame.dxy -> R.string.oz_action_hint_move_closer
			smartFrame.tooFar -> R.string.oz_action_hint_move_closer
			!smartFrame.centered -> R.string.oz_action_hint_not_centered
			smartFrame.tooClose -> R.string.oz_action_hint_move_away
			!smartFrame.frontal -> R.string.oz_action_hint_look_straight
			else -> 0
		}
		return if (faceDataResId == 0) {
			context.showCenterHintStatus(context.getString(R.string.oz_action_hint_face_aligned))
			true
		} else {
			context.showCenterHintStatus(context.getString(faceDataResId))
			false
		}
	}

	/**
	 * Leaving aligning mode here stops later aligned frames from starting a second recording.
	 */
	open fun startRecording() {
		context.startRecord()
		countDownTimer.start()
		mode = MODE_DETECTING_ACTION
		context.showCenterHintStatus(context.getString(hintText))
	}

	fun stop() {
		context.stopRecordTimer()
		resetOval()
		// Only a detected action counts as success; timeout or a still-detecting mode is reported
		// as failure.
		val success = mode == MODE_ACTION_DETECTED
		Log.v("OzLivenessSDK", "Результат действия: $success")
		if (!context.isDestroyed) {
			context.nextAction(success)
		}
	}

	open fun resetOval() {

	}

}
