/*
 * Runs the deprecated check as one action at a time. Once camera permission is known, begin opens
 * a camera on the texture view and polls the first action from the queue. Each preview update is
 * scaled to 240x320, run through the Firebase face detector and handed to currentAction. That
 * action calls back into showCenterHintStatus, startRecord, stopRecordTimer and nextAction.
 * nextAction either keeps the video and moves on, or restarts the same action until attempts run
 * out. finishCheck is the only place that finishes the screen: it publishes the lists and the code
 * on OzLivenessSDK and sets the activity result.
 */
package com.zenmebex.liveness.sdk.activity

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.view.TextureView
import android.widget.TextView
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.actions.common.ActivityAction
import com.zenmebex.liveness.sdk.actions.model.OzDataResponse
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.utility.enums.Action
import com.zenmebex.liveness.sdk.utility.enums.ResultCode
import com.zenmebex.liveness.sdk.utility.helpers.CameraHelper
import com.zenmebex.liveness.sdk.utility.helpers.FilesHelper
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk.utility.managers.PermissionsManager
import com.zenmebex.liveness.sdk.view.SmartFrameLogic
import com.zenmebex.liveness.sdk.view.extensions.CustomizationExtensions
import com.zenmebex.liveness.sdk.view.oval.OzOvalView
import java.io.File
import java.util.LinkedList

/**
 * The first-generation check screen: runs the actions named in OzLivenessSDK.actions one after
 * another on the front camera, records one video per action and writes the results to
 * OzLivenessSDK.ozMediaResponse, ozDataResponse and resultStatus.
 */
@Deprecated("Use OzLivenessSDK.createStartIntent")
class CameraActivity : Activity(), OzLivenessSDK.ErrorHandler, TextureView.SurfaceTextureListener {

    /**
     * Built on the first successful detection in analyzeImage; reading it earlier throws, hence
     * the isInitialized check there.
     */
    internal lateinit var smartFrameLogic: SmartFrameLogic
    /**
     * Null before the first action and after finishCheck, so late detector results and nextAction
     * calls are dropped.
     */
    internal var currentAction: BaseAction? = null
    /**
     * startRecord reads this right after FilesHelper.initFile(this). While it is null, no
     * recording starts and a successful action adds no result entries.
     */
    internal var videoFile: File? = null

    /**
     * Filled once in onCreate and consumed with poll. Retries do not re-add to it; they rebuild
     * the action from currentActionType.
     */
    private val actions = LinkedList<Action>()
    private var currentActionType: Action? = null
    /**
     * Counts failures of the current action only and goes back to 0 on success.
     */
    private var singleAttempts = 0
    /**
     * Counts every failure in the whole check and is never reset, so retries spread over several
     * actions add up.
     */
    private var commonAttempts = 0
    private val mediaResponse = ArrayList<OzMediaResponse>()
    private val dataResponse = ArrayList<OzDataResponse>()
    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null
    /**
     * Keeps begin from running twice, for example if a permission result arrives after onCreate
     * already began.
     */
    private var started = false

    /**
     * Landmarks are switched on because HeadDownAction reads NOSE_BASE; classification results are
     * switched on as well.
     */
    private val faceDetector by lazy {
        FirebaseVision.getInstance().getVisionFaceDetector(
            FirebaseVisionFaceDetectorOptions.Builder()
                .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                .build()
        )
    }

    private val ovalView: OzOvalView get() = findViewById(R.id.ovalViewOzSDK)
    private val textureView: TextureView get() = findViewById(R.id.textureViewOzSDK)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        CustomizationExtensions.setCustomization(this)
        ovalView.debugVisualization = OzLivenessSDK.allowDebugVisualization
        actions.addAll(OzLivenessSDK.actions.orEmpty())
        // Without the permission, the answer arrives in onRequestPermissionsResult, which either
        // begins or finishes with ERROR.
        if (PermissionsManager.checkCameraPermission(this)) begin() else PermissionsManager.checkRunTimePermission(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers to other request codes are ignored.
        if (requestCode != PermissionsManager.MY_PERMISSIONS_REQUEST) return
        if (PermissionsManager.checkCameraPermission(this)) begin() else finishCheck(ResultCode.ERROR)
    }

    private fun begin() {
        if (started) return
        started = true
        textureView.surfaceTextureListener = this
        // If the surface is already up, the camera opens now; otherwise onSurfaceTextureAvailable
        // opens it. The first action starts either way.
        if (textureView.isAvailable) openCamera(textureView.surfaceTexture!!)
        takeNextAction()
    }

    override fun onDestroy() {
        // The recorder is stopped before the camera is released, because stopRecordTimer locks the
        // camera again.
        stopRecordTimer()
        camera?.release()
        camera = null
        super.onDestroy()
    }

    /**
     * The frame entry point: the camera preview hands in every frame it shows.
     */
    fun analyzeImage(image: FirebaseVisionImage) {
        // Detection is asynchronous, so by the time the listener runs, currentAction may be a
        // different action or null.
        faceDetector.detectInImage(image)
            .addOnSuccessListener { faces ->
                val bitmap = image.bitmap
                if (!::smartFrameLogic.isInitialized) {
                    // Note the order of arguments: the oval's height and width come first, then
                    // the bitmap's height and width.
                    smartFrameLogic = SmartFrameLogic(ovalView.height, ovalView.width, bitmap.height, bitmap.width)
                }
                // Called on every frame with width first, so later size changes still reach the
                // frame logic.
                smartFrameLogic.setImageDimensions(bitmap.width, bitmap.height)
                currentAction?.onDetectionCompleted(faces)
            }
            .addOnFailureListener { onError(it) }
    }

    fun showCenterHintStatus(text: String) {
        findViewById<TextView>(R.id.textViewShortHintOzSDK).text = text
    }

    /**
     * Records the current action into its own file, from the camera when one is open.
     */
    fun startRecord() {
        FilesHelper.initFile(this)
        // Returns quietly when there is no file or no open camera, so the action runs without a
        // video.
        val file = videoFile ?: return
        if (!file.exists()) file.createNewFile()
        val openCamera = camera ?: return
        try {
            // The camera must be unlocked before MediaRecorder.setCamera; stopRecordTimer locks it
            // again.
            openCamera.unlock()
            recorder = MediaRecorder().apply {
                // MediaRecorder needs this order: sources, then output format, then encoders and
                // output file, then prepare and start. Other orders throw IllegalStateException.
                setCamera(openCamera)
                setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                // Only stored as a rotation hint in the MP4; no pixels are rotated.
                setOrientationHint(270)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Any failure during setup ends the whole check with ERROR.
            onError(e)
        }
    }

    fun stopRecordTimer() {
        val current = recorder ?: return
        // Cleared first so that a second call, such as from onDestroy, returns early.
        recorder = null
        try {
            // stop throws a RuntimeException when nothing valid was recorded, for example right
            // after start. That is ignored here, and release still runs.
            current.stop()
        } catch (e: RuntimeException) {
        } finally {
            current.release()
            // Gives the camera back to this process after recording.
            camera?.lock()
        }
    }

    /**
     * Called by the action when it ends: a success keeps its video and moves on, a failure
     * repeats the action until the attempts set on OzLivenessSDK run out.
     */
    fun nextAction(success: Boolean) {
        val action = currentAction ?: return
        if (success) {
            // A success adds one entry to each list, with the same path and tag.
            videoFile?.let { file ->
                mediaResponse.add(OzMediaResponse(OzMediaResponse.Type.VIDEO, file.absolutePath, action.tag))
                dataResponse.add(OzDataResponse(file, action.tag))
            }
            singleAttempts = 0
            takeNextAction()
        } else {
            singleAttempts++
            commonAttempts++
            if (singleAttempts >= (OzLivenessSDK.singleCount ?: DEFAULT_ATTEMPTS) || commonAttempts >= (OzLivenessSDK.commonCount ?: DEFAULT_ATTEMPTS)) {
                finishCheck(ResultCode.ATTEMPTS_EXHAUSTED)
            } else {
                // currentActionType is set in startAction before currentAction, so it is non-null
                // here.
                startAction(currentActionType!!)
            }
        }
    }

    private fun takeNextAction() {
        val next = actions.poll()
        if (next == null) {
            // An empty queue is a SUCCESS only if at least one video was kept. With an empty
            // action list, or no videoFile on every success, the result is NO_ACTIONS_ERROR.
            finishCheck(if (mediaResponse.isEmpty()) ResultCode.NO_ACTIONS_ERROR else ResultCode.SUCCESS)
        } else {
            startAction(next)
        }
    }

    private fun startAction(action: Action) {
        currentActionType = action
        // If selectAction returns null, currentAction becomes null and frames are ignored.
        currentAction = ActivityAction.selectAction(this, action)?.also {
            ovalView.reset(it.OVAL_MARGIN1_X)
            findViewById<TextView>(R.id.textViewHintOzSDK).setText(it.hintText)
        }
    }

    private fun finishCheck(code: ResultCode) {
        // The pending action timer is cancelled so it does not call back after the screen
        // finishes.
        currentAction?.countDownTimer?.cancel()
        currentAction = null
        OzLivenessSDK.ozMediaResponse = mediaResponse
        OzLivenessSDK.ozDataResponse = dataResponse
        OzLivenessSDK.resultStatus = code
        // The activity result carries the media list as well, so callers can read it from the
        // intent or from OzLivenessSDK.
        setResult(code.value, Intent().putExtra(OzLivenessSDK.Extra.EXTRA_MEDIA_RESULT, mediaResponse.toTypedArray()))
        finish()
    }

    override fun onError(throwable: Throwable) {
        // The handler is held through a reference that may already be empty; the check finishes
        // with ERROR regardless.
        OzLivenessSDK.errorHandler?.get()?.onError(throwable)
        finishCheck(ResultCode.ERROR)
    }

    private fun openCamera(surface: SurfaceTexture) {
        // Both begin and onSurfaceTextureAvailable can reach this, so only the first call opens
        // the camera.
        if (camera != null) return
        camera = CameraHelper.getCameraInstance()?.apply {
            setPreviewTexture(surface)
            startPreview()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openCamera(surface)

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the surface; the camera stays open with its
        // preview stopped.
        camera?.stopPreview()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // A scaled 240x320 copy of what the view shows; nothing is analyzed when no bitmap is
        // available.
        textureView.getBitmap(FRAME_WIDTH, FRAME_HEIGHT)?.let { analyzeImage(FirebaseVisionImage.fromBitmap(it)) }
    }

    private companion object {
        /**
         * Used when OzLivenessSDK.singleCount or commonCount is null.
         */
        const val DEFAULT_ATTEMPTS = 5
        const val FRAME_WIDTH = 240
        const val FRAME_HEIGHT = 320
    }
}
