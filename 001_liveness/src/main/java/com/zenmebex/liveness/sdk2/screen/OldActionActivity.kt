/*
 * Runs the current liveness check. createStartIntent stores the error handler and customization
 * statically and puts the settings in the intent. After camera and audio permission, onCreate
 * builds an ActionsDelegate and a FaceAnalyzer. Each camera frame goes to the analyzer, whose
 * listener draws the face box on the oval and passes the face to the delegate. The delegate calls
 * back through delegateHost for hints, recording and the end of the check, and every end goes
 * through finishWith.
 */
package com.zenmebex.liveness.sdk2.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Size
import android.widget.TextView
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.base.activity.CameraActivity
import com.zenmebex.base.common.ResultListener
import com.zenmebex.base.utils.toRectF
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.customization.OzCustomization
import com.zenmebex.liveness.sdk.utility.enums.ResultCode
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk.utility.managers.runWithCatching
import com.zenmebex.liveness.sdk2.analyzer.FaceAnalyzer
import com.zenmebex.liveness.sdk2.common.FilesHelper
import com.zenmebex.liveness.sdk2.common.LocaleContext
import com.zenmebex.liveness.sdk2.widget.OzOvalView
import java.lang.ref.WeakReference

/**
 * The liveness check screen: the camera feeds frames to the face analyzer, the actions delegate
 * runs the actions, and the result goes back to the caller as OzMediaResponse items or an error.
 */
class OldActionActivity : CameraActivity(), CustomizationExtensions.Customizeable, OzLivenessSDK.ErrorHandler {

    override val needVideoRecord = true
    private lateinit var actionsDelegate: ActionsDelegate
    private lateinit var faceAnalyzer: FaceAnalyzer
    /**
     * Built from the preview and analyzed sizes on the first analyzed frame, then reused for every
     * later frame.
     */
    private var positionMapper: PositionMapper? = null
    /**
     * Null when OzLivenessSDK.locale is unset; texts then come from the activity itself.
     */
    private var localeContext: Context? = null

    override val textViewHintOzSDK: TextView? get() = findViewById(R.id.textViewHintOzSDK)
    override val textViewShortHintOzSDK: TextView? get() = findViewById(R.id.textViewShortHintOzSDK)
    private val ozOval: OzOvalView get() = findViewById(R.id.ovalViewOzSDK)

    companion object {
        // Static, so the latest createStartIntent call wins for every instance.
        private var errorHandler: WeakReference<OzLivenessSDK.ErrorHandler>? = null
        private var customization: OzCustomization? = null

        /**
         * The handler and the customization can't travel in the intent, so the latest ones are
         * kept here, the handler weakly.
         */
        internal fun createStartIntent(
            caller: Activity,
            actions: Array<String>,
            attempts: Int,
            totalAttempts: Int,
            allowDebugVisualization: Boolean,
            errorHandler: OzLivenessSDK.ErrorHandler?,
            customization: OzCustomization?
        ): Intent {
            // Held weakly: the caller must keep its handler alive, as CheckScreensTest does.
            this.errorHandler = errorHandler?.let { WeakReference(it) }
            this.customization = customization
            return Intent(caller, OldActionActivity::class.java).apply {
                putExtra(OzLivenessSDK.Extra.EXTRA_ACTIONS, actions)
                putExtra(OzLivenessSDK.Extra.EXTRA_ATTEMPTS, attempts)
                putExtra(OzLivenessSDK.Extra.EXTRA_TOTAL_ATTEMPTS, totalAttempts)
                putExtra(OzLivenessSDK.Extra.EXTRA_ALLOW_DEBUG_VISUALIZATION, allowDebugVisualization)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // The locale is read only once, when the context attaches. Changing OzLivenessSDK.locale
        // afterwards does not affect a running screen.
        localeContext = OzLivenessSDK.locale?.let { LocaleContext(newBase, it).context }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_old_action)
        // Falls back to a default customization when none was given.
        val ozCustomization = customization ?: OzCustomization()
        CustomizationExtensions.setCustomization(this, ozCustomization)
        ozOval.ozCustomization = ozCustomization
        ozOval.debugVisualization = intent.getBooleanExtra(OzLivenessSDK.Extra.EXTRA_ALLOW_DEBUG_VISUALIZATION, false)
        // On denial the screen finishes without setResult, so the caller gets the default result,
        // RESULT_CANCELED.
        runAfterPermissionsGranted(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), {
            actionsDelegate = ActionsDelegate(intent, delegateHost)
            faceAnalyzer = FaceAnalyzer().apply { listener = faceAnalyzerListener }
            // start runs only after the delegate and the analyzer exist, because frames use both.
            start()
        }, {
            finish()
        })
    }

    override fun consumeImageForAnalyze(image: FirebaseVisionImage) {
        // CheckScreensTest shows that a frame which fails analysis reaches onError and ends with
        // ERROR.
        runWithCatching { faceAnalyzer.analyzeData(image) }
    }

    override fun onError(throwable: Throwable) {
        errorHandler?.get()?.onError(throwable)
        // The message is the localized unknown-error text followed by the throwable's message, or
        // by nothing when that is null.
        finishWith(ResultCode.ERROR, error = "${getLocalizedString(R.string.unknown_error)} ${throwable.message ?: ""}")
    }

    private fun getLocalizedString(id: Int) = (localeContext ?: this).getString(id)

    /**
     * Each extra is present only when given: successes carry the media array, and failures carry
     * the error text.
     */
    private fun finishWith(code: ResultCode, result: List<OzMediaResponse>? = null, error: String? = null) {
        setResult(code.value, Intent().apply {
            result?.let { putExtra(OzLivenessSDK.Extra.EXTRA_MEDIA_RESULT, it.toTypedArray()) }
            error?.let { putExtra(OzLivenessSDK.Extra.EXTRA_ERROR_MESSAGE, it) }
        })
        finish()
    }

    private val faceAnalyzerListener = object : FaceAnalyzer.Listener {
        override fun onAnalyzed(result: FaceAnalyzer.AnalyzeResult) {
            val mapper = positionMapper
                ?: PositionMapper(Size(previewTexture.width, previewTexture.height), result.analyzedSize).also { positionMapper = it }
            // A null bounding box clears the face box on the oval.
            ozOval.faceRect = result.boundingBox?.let { mapper.mapToPreview(it).toRectF() }
            actionsDelegate.consumeFace(result.analyzedSize, result.face)
        }

        override fun faceCountError(count: Int) = actionsDelegate.faceCountError(count)
    }

    private val delegateHost = object : ActionsDelegate.DelegateHost {
        override val context: Context get() = this@OldActionActivity
        override val scanTextView: TextView get() = findViewById(R.id.textViewScanHintOzSDK)
        override val ozOval: OzOvalView get() = this@OldActionActivity.ozOval

        override fun showHint(hint: Int?) {
            // Runs on the UI thread because hints arrive from the analyzer path. A null hint
            // clears the text.
            runOnUiThread { textViewShortHintOzSDK?.text = hint?.let { getLocalizedString(it) } ?: "" }
        }

        // A timeout restarts the current action instead of failing the check.
        override fun actionTimeOut() = actionsDelegate.restartCurrentAction()

        // Each recording goes to a file named by the title in the private video directory.
        override fun startRecordAction(title: String, listener: ResultListener) =
            startRecord(FilesHelper.initFile(this@OldActionActivity, title), listener)

        override fun stopRecordAction() = stopRecord()

        // Cancelling stops the recording the same way a normal stop does.
        override fun cancelRecordAction() = stopRecord()

        override fun videoRecordError() = finishWith(ResultCode.VIDEO_RECORD_ERROR, error = getLocalizedString(R.string.camera_error))

        override fun noMoreActions(result: List<OzMediaResponse>?) {
            // A null result means no action produced media, which gives NO_ACTIONS_ERROR.
            if (result != null) finishWith(ResultCode.SUCCESS, result) else finishWith(ResultCode.NO_ACTIONS_ERROR)
        }

        override fun attemptsExhausted() =
            finishWith(ResultCode.ATTEMPTS_EXHAUSTED, error = getLocalizedString(R.string.number_of_attempts_exhausted))

        override fun restartCamera() = this@OldActionActivity.restartCamera()
    }
}
