/*
 * Runs a camera-based liveness check: it picks a front-facing Camera2 device and sizes the preview
 * to the display. Frames go through a one-image YUV ImageReader to the face and light analyzers,
 * while a MediaRecorder surface on the same capture session can record video. The setup runs as a
 * chain of calls. onCreate builds the layout and computes sizes in openCamera, and onStart asks
 * for the camera permission. Then setCameraPreview opens the device, cameraStateCallback.onOpened
 * calls startPreview, the surfaces getter prepares the recorder, and
 * captureStateCallback.onConfigured calls updatePreview to start the repeating request. The
 * camera, session, reader, recorder and background handler are shared nullable fields; onStop,
 * onBackPressed and onError each release them, and every release nulls its field. Failures reach
 * onError, which journals the error, notifies the weakly held static ErrorHandler and ends the
 * activity through shutDown with a result Intent.
 */
package com.zenmebex.liveness.sdk.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.RelativeLayout
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.zenmebex.base.activity.BaseActivity
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.analyzers.FaceAnalyzer
import com.zenmebex.liveness.sdk.analyzers.LightAnalyzer
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.core.runWithCatching
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.system.Info
import com.zenmebex.liveness.sdk.system.LicenseManager
import com.zenmebex.liveness.sdk.system.LightManager
import com.zenmebex.liveness.sdk.system.LocaleContext
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import kotlinx.android.synthetic.main.activity_old_action.*
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Implements ErrorHandler itself, so its own onError is where camera, recorder and setup failures
 * from every method here end up; the companion's static handler is only notified from inside that
 * method.
 */
class OldActionActivity : BaseActivity(), ErrorHandler {

    /**
     * Assigned outside this class's shown methods; onStop and shutDown check isInitialized before
     * logging through it, but prepareVideoRecorder reads it directly, so it must be set before the
     * capture session is built.
     */
    internal lateinit var actionsDelegate: ActionsDelegate
    /**
     * Used by the image listener on the camera background thread for every analyzed frame, so it
     * must be assigned before frames start arriving.
     */
    internal lateinit var faceAnalyzer: FaceAnalyzer
    /**
     * Created with the activity and given each analyzed frame's bitmap after face analysis.
     */
    private val lightAnalyzer: LightAnalyzer = LightAnalyzer(LightAnalyzeListener(this))
    internal var positionMapper: PositionMapper? = null

    /**
     * A new random id per activity instance; onError tags its journal entry with it so errors can
     * be grouped by check.
     */
    internal val scenarioSessionId: String = UUID.randomUUID().toString()
    /**
     * Read from the launch intent in onCreate; only when true does tapping the version text toggle
     * the debug overlay.
     */
    private var allowDebugVisualization = false
    private var localeContext: LocaleContext? = null
    private var lightManager: LightManager? = null

    /**
     * The locale context is built only when the SDK has a localization code; otherwise it stays
     * null and getLocalizedString falls back to the activity's own resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        localeContext = OzLivenessSDK.localizationCode?.let { locale ->
            LocaleContext(newBase, locale)
        }
    }

    /**
     * Order matters: initLayout must come before openCamera, because openCamera reads and
     * configures the preview view that setContentView creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK holds this only weakly, so the reference does not keep a finished activity
        // alive; onDestroy clears it only when it still points to this activity's cancelable.
        OzLivenessSDK.currentLivenessCancelable = WeakReference(cancelable)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        allowDebugVisualization = intent.getBooleanExtra("com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION", false)

        initLayout()
        // This call only chooses the camera id and computes the video and preview sizes; the
        // device itself is opened later, in setCameraPreview.
        openCamera()
    }


    /**
     * A new LightManager is created on every start. The CAMERA permission is requested here; when
     * it is denied the activity finishes, and when it is granted OnStartLambda runs with this
     * activity.
     */
    override fun onStart() {
        super.onStart()
        ozOval.start()
        lightManager = LightManager()
        runAfterPermissionsGranted(listOf(Manifest.permission.CAMERA), OnStartLambda(this), {
            finish()
        })
    }

    /**
     * Resources are released before super.onStop: the recorder first, then the session, device and
     * reader, and last the background thread that their callbacks use.
     */
    override fun onStop() {
        ozOval.stop()
        try {
            releaseMediaRecorder()
            releaseCamera()
            stopBackgroundThread()
        } catch (error: Exception) {
            onError(error)
        }
        super.onStop()

        // Stopping counts as an interrupted check, so both the current action and the whole check
        // are logged as finished with the same reason, but only if a delegate was ever assigned.
        if (::actionsDelegate.isInitialized) {
            actionsDelegate.logCurrentActionError("Activity was stopped (back pressed or screen of)")
            actionsDelegate.logLivenessCheckFinished("Activity was stopped (back pressed or screen of)")
        }
        // When hasCorruptedCamera is true, the activity is left alive after stopping instead of
        // being finished.
        if (!hasCorruptedCamera) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // drop the SDK-wide cancelable reference if it still points to this activity
        if (OzLivenessSDK.currentLivenessCancelable?.get() == cancelable) {
            OzLivenessSDK.currentLivenessCancelable = null
        }
    }

    /**
     * Passes whatever result code and data a launched activity returns on as this activity's own
     * result, unchanged, and then finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(resultCode, data)
        finish()
    }

    private fun initLayout() {
        setContentView(R.layout.activity_old_action)

        scanHint.text = getLocalizedString(R.string.see_on_this_text)

        close.setOnClickListener { onBackPressed() }
        close.setImageResource(OzLivenessSDK.customization.cancelButtonCustomization.customImage)
        // The same center-hint customization is applied to both text views; each attribute is set
        // only when it is non-null, so any null attribute keeps the layout's value.
        listOf(centerHint, scanHint).forEach { textView ->
            OzLivenessSDK.customization.centerHintCustomization.apply {
                textColor?.let { textView.setTextColor(it) }
                typeface?.let { textView.typeface = it }
                textSize?.let { textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
                letterSpacing?.let { letterSpaceFloat ->
                    textView.letterSpacing = letterSpaceFloat
                }
            }
        }

        // The unconditional license switch wins over everything else. Otherwise the
        // customization's logoEnabled is honoured only when the license allows hiding the logo;
        // for example, logoEnabled false without canDisableLogo still leaves the logo VISIBLE.
        logo.visibility = when {
            LicenseManager.isUnconditionalLogoDisabled() -> View.GONE
            LicenseManager.canDisableLogo -> if (OzLivenessSDK.customization.frameCustomization.logoEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
            else -> View.VISIBLE
        }

        versionText.setTextColor(OzLivenessSDK.customization.versionTextCustomization.textColor)

        versionText.text = Info.versionLivenessSdk

        viewLog.setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }

        // Each tap flips the oval's debug flag, and the log text and log button follow the new
        // state; the toast shows the new value.
        versionText.setOnClickListener {
            if (allowDebugVisualization) {
                ozOval.debugVisualization = !ozOval.debugVisualization
                logText.visibility = if (ozOval.debugVisualization) View.VISIBLE else View.GONE
                viewLog.visibility = if (ozOval.debugVisualization) View.VISIBLE else View.GONE

                showToast("Debug Visualization ${ozOval.debugVisualization}")
            }
        }

        // The window attributes are reassigned rather than only mutated so the window applies
        // them; 1.0f is full brightness, and -1.0f tells the window to go back to the user's
        // preferred brightness.
        ozOval.flashListener = object : OzOvalView.FlashListener {
            override fun on() {
                window.attributes = window.attributes.apply { screenBrightness = 1.0f }
            }

            override fun off() {
                window.attributes = window.attributes.apply { screenBrightness = -1.0f }
            }
        }
    }


    /**
     * Closes in the order session, device, reader and nulls each one, so a second call finds
     * nothing left to close; onBackPressed followed by onStop calls it twice.
     */
    private fun releaseCamera() {
        try {
            mPreviewSession?.apply {
                close()
                mPreviewSession = null
            }

            mCameraDevice?.apply {
                close()
                mCameraDevice = null
            }

            imageReader?.close()
            imageReader = null
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * Releases camera, recorder and thread at once but does not call super; the activity finishes
     * only through delay(500), so it stays on screen for that delay after its resources are gone.
     */
    override fun onBackPressed() {
        try {
            releaseCamera()
            releaseMediaRecorder()
            stopBackgroundThread()
        } catch (error: Exception) {
            onError(error)
        }
        delay(500) {
            finish()
        }
    }

    private var mCameraDevice: CameraDevice? = null
    private var mPreviewSession: CameraCaptureSession? = null
    private var mCameraManager: CameraManager? = null
    /**
     * openCamera prefers the first camera whose LENS_FACING equals this value.
     */
    private var mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT
    private var imageReader: ImageReader? = null
    private var mPreviewBuilder: CaptureRequest.Builder? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Read in onStop: while it is true, stopping does not finish the activity.
     */
    internal var hasCorruptedCamera = false

    internal val surfaceTextureListener = OldActionSurfaceTextureListener(this)

    /**
     * All three callbacks run on mBackgroundHandler's thread. A disconnect only closes and clears
     * the device without ending the check; an error also ends it.
     */
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onDisconnected(camera: CameraDevice) {
            try {
                camera.close()
                mCameraDevice = null
            } catch (error: Exception) {
                this@OldActionActivity.onError(error)
            }
        }

        override fun onError(camera: CameraDevice, error: Int) {
            try {
                camera.close()
                mCameraDevice = null
                // Ends the check as a camera error (VIDEO_RECORD_ERROR).
                this@OldActionActivity.onError(IllegalStateException("CameraDevice error $error"))
            } catch (e: Exception) {
                this@OldActionActivity.onError(e)
            }
        }

        override fun onOpened(cameraDevice: CameraDevice) {
            try {
                // The device is stored before startPreview because startPreview returns early
                // while mCameraDevice is null.
                mCameraDevice = cameraDevice
                startPreview()
            } catch (error: Exception) {
                this@OldActionActivity.onError(error)
            }
        }
    }

    /**
     * A failed configuration passes an IllegalStateException whose message contains
     * "CameraDevice", so the check ends as VIDEO_RECORD_ERROR. On success the session is stored
     * first, because updatePreview sends its repeating request through mPreviewSession.
     */
    private val captureStateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {
            this@OldActionActivity.onError(IllegalStateException("CameraDevice session configuration failed"))
        }

        override fun onConfigured(session: CameraCaptureSession) {
            try {
                mPreviewSession = session
                updatePreview()
            } catch (error: Exception) {
                this@OldActionActivity.onError(error)
            }
        }
    }

    /**
     * acquireLatestImage drops older queued frames. use closes the image even on failure, which
     * the one-image reader needs before it can deliver another. A face analysis error ends the
     * check through onError; other errors here are only logged.
     */
    private val onImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader ->
            reader.acquireLatestImage()?.use { image ->
                try {
                    // Frames are tagged ROTATION_270, the same angle that prepareVideoRecorder
                    // sets as the recorder's orientation hint.
                    val firebaseImage = FirebaseVisionImage.fromMediaImage(
                        image,
                        FirebaseVisionImageMetadata.ROTATION_270
                    )
                    runWithCatching { faceAnalyzer.analyzeData(firebaseImage) }
                    lightAnalyzer.analyzeData(firebaseImage.bitmap)
                } catch (e: Exception) {
                    OzLoggerImpl.log("OzLivenessSDK", "OnImageAvailableListener: $e")
                    e.printStackTrace()
                }
            }
        }

    /**
     * This selects the first camera whose LENS_FACING equals mCameraFacing. When none matches,
     * cameraIdList[0] is opened and its sizes are read.
     */
    private fun openCamera() {
        try {
            OzLoggerImpl.log("OzLivenessSDK", "open camera")
            mCameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // With no cameras at all, this returns before mCameraId and previewSize are set, so a
            // later startPreview stops at its previewSize guard.
            if (mCameraManager?.cameraIdList!!.isEmpty()) {
                return
            }
            var cameraId = mCameraManager!!.cameraIdList[0]
            for (camIdx in mCameraManager!!.cameraIdList) {
                val cameraCharacteristics = mCameraManager!!.getCameraCharacteristics(camIdx)
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == mCameraFacing) {
                    cameraId = camIdx
                    break
                }
            }
            mCameraId = cameraId

            val chars = mCameraManager!!.getCameraCharacteristics(cameraId)
            val map = chars.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            )
            // A device that reports no sensor orientation is treated as 0 degrees.
            val sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val displayRotation = windowManager.defaultDisplay.rotation
            val swappedDimensions = ResolutionHelper.needSwapDimensions(
                sensorOrientation,
                displayRotation
            )

            // When the helper says dimensions are swapped, the display's width and height are
            // exchanged before sizes are matched; for example, a 1080x2340 display is compared as
            // 2340x1080.
            val displayWidth = if (!swappedDimensions) resources.displayMetrics.widthPixels else resources.displayMetrics.heightPixels
            val displayHeight = if (!swappedDimensions) resources.displayMetrics.heightPixels else resources.displayMetrics.widthPixels

            // A missing stream configuration map or output size list throws here; the catch below
            // passes it to onError, which ends the check.
            videoSize = ResolutionHelper.getOptimalVideoSize(this, map!!.getOutputSizes(MediaRecorder::class.java)!!)
            previewSize = ResolutionHelper.getOptimalPreviewSize2(
                map.getOutputSizes(SurfaceTexture::class.java)!!,
                displayWidth,
                displayHeight
            )

            OzLoggerImpl.log("OzLivenessSDK", "  displaySize - ${Size(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)}")
            OzLoggerImpl.log("OzLivenessSDK", "  videoSize - $videoSize")
            OzLoggerImpl.log("OzLivenessSDK", "  previewSize - $previewSize")
            // Height is passed as the first argument, so a 1920x1080 preview size gives the view a
            // 1080:1920 aspect ratio.
            preview.setAspectRatio(previewSize!!.height, previewSize!!.width)

            // Waits for the first layout in which the preview has a nonzero width, then scales it
            // by parent height over preview height; for example, a parent 2000 high and a preview
            // 1600 high give a scale of 1.25. The listener removes itself, so the scale is applied
            // once.
            preview.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (preview.width > 0) {
                            val scale = (preview.parent as RelativeLayout).height
                                .toFloat() / preview.height
                            preview.scaleX = scale
                            preview.scaleY = scale
                            OzLoggerImpl.log("OzLivenessSDK", "  preview scale - $scale")
                            preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                }
            )
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * The CAMERA permission is requested in onStart; the suppression only silences lint for
     * openCamera below. This should run after startBackgroundThread, because with a null handler
     * the framework delivers the reader and device callbacks on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    fun setCameraPreview() {
        OzLoggerImpl.log("OzLivenessSDK", "set camera preview")
        try {
            // Re-runs camera selection and sizing when the manager was never obtained.
            if (mCameraManager == null) {
                openCamera()
            }

            val minimalSize = ResolutionHelper.getMinimalAnalyzedSize()

            // The reader is created only once and reused while it is non-null; releaseCamera nulls
            // it so the next call builds a new one.
            if (imageReader == null) {
                imageReader = ImageReader.newInstance(
                    minimalSize.width,
                    minimalSize.height,
                    ImageFormat.YUV_420_888,
                    1                      // only one image is buffered at a time
                )
                imageReader?.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler)
            }
            mCameraManager!!.openCamera(mCameraId, cameraStateCallback, mBackgroundHandler)
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * Returns quietly if the device was closed in the meantime. The repeating request has no
     * capture callback; frames reach every target that the surfaces getter added to
     * mPreviewBuilder.
     */
    private fun updatePreview() {
        try {
            if (mCameraDevice == null) {
                return
            }
            OzLoggerImpl.log("OzLivenessSDK", "update preview")
            mPreviewSession?.setRepeatingRequest(
                mPreviewBuilder!!.build(),
                null,
                mBackgroundHandler
            )
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * Does nothing until the device is open, the preview surface is available and a preview size
     * exists, so it can be called at several points and only acts once all three are ready.
     */
    fun startPreview() {
        try {
            if (mCameraDevice == null || !preview.isAvailable || previewSize == null) return
            OzLoggerImpl.log("OzLivenessSDK", "start preview")
            try {
                // The builder must exist before surfaces is evaluated below, because the getter
                // adds each output as a target of this builder.
                mPreviewBuilder = mCameraDevice?.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW
                )
                // session configure
                mCameraDevice?.createCaptureSession(surfaces, captureStateCallback, mBackgroundHandler)
            } catch (e: Exception) {
                // A failure while creating the request or session is treated as a closed camera:
                // setCameraPreview opens the device again and its onOpened re-enters startPreview.
                // Errors outside this block go to onError.
                OzLoggerImpl.log("OzLivenessSDK", "camera was closed. Try to reinitialize")
                setCameraPreview()
                OzLoggerImpl.log("OzLivenessSDK", "camera was closed. Reinitializing is success")
            }
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * Builds a new list on each read and, as a side effect, prepares the recorder and adds targets
     * to mPreviewBuilder. If an exception is thrown, onError ends the check and the surfaces added
     * so far are returned.
     */
    private val surfaces: List<Surface>
        get() {
            OzLoggerImpl.log("OzLivenessSDK", "getSurfaces")
            val surfaces: MutableList<Surface> = ArrayList()
            try {
                val surfaceTexture = preview.surfaceTexture
                // Sets the texture's buffer size to the chosen preview size so the camera output
                // for this surface matches that size.
                surfaceTexture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
                surfacePreview = Surface(surfaceTexture)
                imageReaderSurface = imageReader!!.surface
                surfaces.add(surfacePreview)
                surfaces.add(imageReaderSurface)
                mPreviewBuilder!!.addTarget(surfacePreview)
                mPreviewBuilder!!.addTarget(imageReaderSurface)
                // When preparation fails, the recorder has already been released and nulled, so
                // the session runs with only the preview and reader surfaces and startRecord later
                // returns false.
                if (prepareVideoRecorder()) {
                    recorderSurface = mediaRecorder!!.surface
                    surfaces.add(recorderSurface)
                    mPreviewBuilder!!.addTarget(recorderSurface)
                }
            } catch (error: Exception) {
                onError(error)
            }
            return surfaces
        }

    internal var previewSize: Size? = null
    private var mCameraId: String = ""
    private var videoSize: Size? = null
    /**
     * These three are assigned only inside the surfaces getter.
     */
    private lateinit var recorderSurface: Surface
    private lateinit var imageReaderSurface: Surface
    private lateinit var surfacePreview: Surface

    /**
     * Starts a new thread on every call; stopBackgroundThread must run before another start, or
     * the earlier thread's reference is lost.
     */
    fun startBackgroundThread() {
        try {
            mBackgroundThread = HandlerThread("CameraBackground")
            mBackgroundThread?.start()
            mBackgroundHandler = Handler(mBackgroundThread!!.looper)
        } catch (error: Exception) {
            onError(error)
        }
    }

    private fun stopBackgroundThread() {
        try {
            // quitSafely lets messages already queued run first, and join blocks until the thread
            // ends; only after that are the fields nulled.
            mBackgroundThread?.quitSafely()
            mBackgroundThread?.join()
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * isRec prevents starting twice. Only the call that changes the state returns true; without a
     * prepared recorder nothing starts and this returns false.
     */
    fun startRecord(): Boolean {
        try {
            if (!isRec) {
                // A null recorder returns false before isRec is set, so a later call can still try
                // again.
                mediaRecorder?.start() ?: return false
                OzLoggerImpl.log("OzLivenessSDK", "Video record starts")
                isRec = true
                return true
            }
        } catch (e: Exception) {
            onError(e)
        }
        return false
    }

    /**
     * The repeating request is stopped and pending captures aborted before the recorder stops, so
     * no more frames are sent to its surface. A CameraAccessException there is only printed and
     * the recorder is still stopped.
     */
    fun stopRecord(): Boolean {
        return try {
            try {
                mPreviewSession!!.stopRepeating()
                mPreviewSession!!.abortCaptures()
                OzLoggerImpl.log("OzLivenessSDK", "preview session stopped")
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; that
            // goes to the outer catch, which returns false and leaves isRec unchanged.
            mediaRecorder?.stop()
            OzLoggerImpl.log("OzLivenessSDK", "mediarecorder stopped")
            releaseMediaRecorder()
            OzLoggerImpl.log("OzLivenessSDK", "mediarecorder released")
            isRec = false
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The setter order follows MediaRecorder's state rules: the video source comes before the
     * output format, and the file, bitrate, frame rate, size and encoder come after the format and
     * before prepare.
     */
    private fun prepareVideoRecorder(): Boolean {
        try {
            OzLoggerImpl.log("OzLivenessSDK", "prepare video recorder")
            if (mediaRecorder == null) {
                mediaRecorder = MediaRecorder()
            }
            if (mediaRecorder != null) {
                with(mediaRecorder!!) {
                    // Set sources
                    setOrientationHint(270)
                    setVideoSource(MediaRecorder.VideoSource.SURFACE)

                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

                    // Set output file
                    actionsDelegate.currentAction?.fileName?.let {
                        setOutputFile(FileHelper.initFile(this@OldActionActivity, it).absolutePath)
                    }

                    // setVideoEncodingBitRate takes bits per second, so this asks for 10 Mbit/s at
                    // 30 frames per second.
                    setVideoEncodingBitRate(10000000)
                    setVideoFrameRate(30)
                    setVideoSize(videoSize!!.width, videoSize!!.height)
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)

                    // Prepare configured MediaRecorder
                    return try {
                        prepare()
                        OzLoggerImpl.log("OzLivenessSDK", "prepared")
                        true
                    } catch (e: IllegalStateException) {
                        OzLoggerImpl.log("OzLivenessSDK", "IllegalStateException preparing MediaRecorder: " + e.message)
                        releaseMediaRecorder()
                        false
                    } catch (e: IOException) {
                        OzLoggerImpl.log("OzLivenessSDK", "IOException preparing MediaRecorder: " + e.message)
                        releaseMediaRecorder()
                        false
                    }
                }
            }
        } catch (error: Exception) {
            onError(error)
        }
        return false
    }

    /**
     * Reset comes before release, and the field is nulled, so startRecord returns false afterwards
     * and the next prepareVideoRecorder creates a new recorder.
     */
    private fun releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                OzLoggerImpl.log("OzLivenessSDK", "release mediarecorder")
                mediaRecorder?.reset() // clear recorder configuration
                mediaRecorder?.release() // release the recorder object
                mediaRecorder = null
            }
        } catch (e: Exception) {
            // release failures are ignored
        }
    }

    /**
     * These two carry the device, session and reader callbacks; they are set by
     * startBackgroundThread and cleared by stopBackgroundThread.
     */
    private var mBackgroundThread: HandlerThread? = null
    private var mBackgroundHandler: Handler? = null

    /**
     * Set only by startRecord and cleared only by a successful stopRecord.
     */
    internal var isRec = false

    companion object {
        private var errorHandler: WeakReference<ErrorHandler>? = null

        /**
         * Besides building the Intent, this replaces the static error handler, so the most recent
         * call decides which handler every running instance notifies. The debug flag is read back
         * in onCreate.
         */
        internal fun createStartIntent(
            caller: Activity,
            actions: Array<String>,
            attempts: Int,
            totalAttempts: Int,
            allowDebugVisualization: Boolean,
            errorHandler: ErrorHandler?
        ): Intent {

            setErrorHandler(errorHandler)
            return Intent(caller, OldActionActivity::class.java).apply {
                putExtra("com.zenmebex.liveness.sdk.ACTIONS", actions)
                putExtra("com.zenmebex.liveness.sdk.ATTEMPTS", attempts)
                putExtra("com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS", totalAttempts)
                putExtra("com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION", allowDebugVisualization)
            }
        }

        // the error handler is kept in a static weak reference instead of the intent
        private fun setErrorHandler(errorHandler: ErrorHandler?) {
            // Both branches clear the old reference first.
            if (errorHandler == null) {
                Companion.errorHandler?.clear()
                Companion.errorHandler = null
            } else {
                Companion.errorHandler?.clear()
                Companion.errorHandler = WeakReference(errorHandler)
            }
        }
    }

    /**
     * Only ERROR, ATTEMPTS_EXHAUSTED_ERROR and VIDEO_RECORD_ERROR deliver an error message. For
     * example, VIDEO_RECORD_ERROR with message "m" gives the camera_error text, a space and "m". A
     * null message leaves just the text and a trailing space.
     */
    internal fun shutDown(resultCode: Int, result: List<OzMedia>? = null, errorMessage: String? = null) {
        val errorMessageToDeliver: String? = when (resultCode) {
            OzLivenessResultCode.ERROR -> "${getLocalizedString(R.string.unknown_error)} ${errorMessage ?: ""}"
            OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR -> getLocalizedString(R.string.number_of_attempts_exhausted)
            OzLivenessResultCode.VIDEO_RECORD_ERROR -> "${getLocalizedString(R.string.camera_error)} ${errorMessage ?: ""}"
            else -> null
        }

        // The journal reason differs from the delivered message. For ERROR it is the raw
        // errorMessage without localized text, and FORCE_CLOSED logs a reason even though no
        // message is delivered.
        if (::actionsDelegate.isInitialized) {
            actionsDelegate.logCurrentActionError(errorMessageToDeliver ?: "")
            actionsDelegate.logLivenessCheckFinished(when (resultCode) {
                RESULT_OK -> "Success"
                OzLivenessResultCode.ERROR, OzLivenessResultCode.VIDEO_RECORD_ERROR -> errorMessage ?: ""
                OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR -> "Attempts exhausted"
                OzLivenessResultCode.FORCE_CLOSED -> "Force closed from application"
                else -> ""
            })
        }
        errorMessageToDeliver?.let { OzLoggerImpl.log("OzLivenessSDK", it) }
        setResult(
            resultCode,
            Intent().apply {
                errorMessageToDeliver?.let { putExtra("com.zenmebex.liveness.sdk.ERROR_MESSAGE", it) }
                result?.let { putExtra("com.zenmebex.liveness.sdk.MEDIA_RESULT", it.toTypedArray()) }
            }
        )
        finish()
    }

    override fun onError(throwable: Throwable) {
        try {
            // Camera and recorder are released before anything else, so the device is freed even
            // if the journal or the external handler throws.
            releaseCamera()
            releaseMediaRecorder()
        } catch (error: Exception) {
            error.printStackTrace()
        }

        OzLoggerImpl.logJournal(JournalEntry.Builder(JournalEntry.Event.ERROR)
                .setScenarioSessionId(scenarioSessionId)
                .addContext(JournalEntry.Context(message = throwable.message ?: "")).build())
        OzLoggerImpl.log("OzLivenessSDK", throwable.stackTrace.joinToString("\n"))
        throwable.printStackTrace()
        // The external handler gets the raw throwable before the activity shuts down; when no
        // handler was set, or it has been collected, nothing is called.
        errorHandler?.get()?.onError(throwable)

        // A camera error ends as VIDEO_RECORD_ERROR, anything else as ERROR.
        val resultCode = if (throwable is IllegalStateException && throwable.message?.contains("CameraDevice") == true) {
            OzLivenessResultCode.VIDEO_RECORD_ERROR
        } else {
            OzLivenessResultCode.ERROR
        }

        shutDown(resultCode, null, throwable.message)
    }

    /**
     * The dialog is posted to the UI thread so this can be called from other threads.
     */
    fun showMessageDialogTimeout() {
        runOnUiThread(ShowMessageDialogTimeoutRunnable(this))
    }

    /**
     * Prefers the locale context set in attachBaseContext; when it or its context is null, the
     * activity's own resources are used.
     */
    fun getLocalizedString(stringRes: Int): String {
        return localeContext?.context?.getString(stringRes) ?: getString(stringRes)
    }


    /**
     * Property initializers run at construction, so this exists by the time onCreate registers it
     * with the SDK, even though it is declared last; onDestroy compares against this same
     * instance.
     */
    private val cancelable: Cancelable = ActivityCancelable(this)

    internal val faceAnalyzeListener = FaceAnalyzeListener(this)

    internal val delegateListener = DelegateListener(this)
}
