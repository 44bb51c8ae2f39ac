/*
 * Runs one liveness check on screen: camera frames go to a face analyzer, and its listener maps
 * each face box onto the oval view and passes the face to an ActionsDelegate. The delegate drives
 * hints, per-action video recording and the end of the check through the DelegateHost object, and
 * every ending goes through shutDown, which logs the reason, fills the result intent and finishes.
 * The delegate and analyzer are created only after camera and audio permissions are granted and
 * the content view has been posted, so paths that can run earlier check whether they are
 * initialized. A static weak error handler is set when the start intent is built, and each
 * instance registers its own cancelable with the SDK for the time it is alive.
 */
package com.zenmebex.liveness.sdk.screens

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.base.activity.CameraActivity
import com.zenmebex.base.common.ResultListener
import com.zenmebex.base.utils.getAllChildren
import com.zenmebex.base.utils.toRectF
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.analyzers.FaceAnalyzer
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.core.runWithCatching
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.system.Info
import com.zenmebex.liveness.sdk.system.LightManager
import com.zenmebex.liveness.sdk.system.LocaleContext
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Acts as its own ErrorHandler: onError notifies the stored handler, then ends the check with
 * ERROR.
 */
class ActionActivity : CameraActivity(), ErrorHandler {
    override val needVideoRecord: Boolean = true
    /**
     * Random for each activity instance, including the fresh one launched by forceReinit, and
     * handed to the delegate through the host's scenarioSessionId.
     */
    internal val scenarioSessionId = UUID.randomUUID().toString()
    private var allowDebugVisualization = false
    /**
     * Both lateinit fields are assigned only inside the posted block in onCreate. Reading them
     * earlier throws UninitializedPropertyAccessException, which is why onStop and shutDown check
     * isInitialized first.
     */
    internal lateinit var actionsDelegate: ActionsDelegate
    internal lateinit var faceAnalyzer: FaceAnalyzer
    /**
     * Built from the first analyzed frame and never reset, so every later frame uses the preview
     * and analysis sizes seen at that moment.
     */
    internal var positionMapper: PositionMapper? = null
    private var localeContext: LocaleContext? = null
    private lateinit var lightManager: LightManager
    /**
     * Set by forceReinit so that onStop does not finish this activity while the new instance runs
     * on top; that instance's result comes back through onActivityResult.
     */
    internal var hasCorruptedCamera: Boolean = false

    /**
     * Held strongly by this field, while the SDK only keeps a weak reference to it. Cancelling
     * ends the check with FORCE_CLOSED on the UI thread.
     */
    private val cancelable: Cancelable = object : Cancelable {
        override fun cancel() = runOnUiThread {
            try {
                // Any exception here is dropped.
                shutDown(OzLivenessResultCode.FORCE_CLOSED)
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and replaced on each createStartIntent. It is weak, so this
         * class does not keep the caller's handler alive.
         */
        internal var errorHandler: WeakReference<ErrorHandler>? = null

        /**
         * The whole intent is passed to ActionsDelegate. ACTIONS is read back in forceReinit and
         * ALLOW_DEBUG_VISUALIZATION in onCreate.
         */
        internal fun createStartIntent(
                caller: Activity, actions: Array<String>,
                attempts: Int, totalAttempts: Int,
                allowDebugVisualization: Boolean,
                errorHandler: ErrorHandler?
        ): Intent {
            storeErrorHandler(errorHandler)
            return Intent(caller, ActionActivity::class.java).apply {
                putExtra("com.zenmebex.liveness.sdk.ACTIONS", actions)
                putExtra("com.zenmebex.liveness.sdk.ATTEMPTS", attempts)
                putExtra("com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS", totalAttempts)
                putExtra("com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION", allowDebugVisualization)
            }
        }

        private fun storeErrorHandler(errorHandler: ErrorHandler?) {
            // The old reference is cleared before it is replaced; a null handler leaves the field
            // null, so onError then only shuts down.
            this.errorHandler?.clear()
            this.errorHandler = errorHandler?.let { WeakReference(errorHandler) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OzLivenessSDK.currentLivenessCancelable = WeakReference(cancelable)
        allowDebugVisualization = intent.getBooleanExtra("com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION", false)
        initLayout()
        // On denial the activity finishes without calling setResult, so the caller gets Android's
        // default RESULT_CANCELED.
        runAfterPermissionsGranted(
                listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                {
                    // Defer setup until the content view is attached
                    window.decorView.findViewById<ViewGroup>(android.R.id.content)
                            .getAllChildren()
                            .firstOrNull()
                            ?.post {
                                actionsDelegate = ActionsDelegate(intent, delegateListener)
                                faceAnalyzer = FaceAnalyzer().apply {
                                    listener = faceAnalyzeListener
                                }
                                // Both fields are assigned before start() is called, since the
                                // analyzer listener reaches actionsDelegate on every result.
                                start()
                            }
                },
                {
                    finish()
                }
        )
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Runs before onCreate, so initLayout already reads localized strings. It stays null when
        // the SDK has no localization code, and getLocalizedString then falls back to getString.
        localeContext = OzLivenessSDK.localizationCode?.let { LocaleContext(newBase, it) }
    }

    override fun onStart() {
        super.onStart()
        findViewById<OzOvalView>(R.id.ozOval).start()
        // A new manager is created on each start and stopped in onStop.
        lightManager = LightManager()
        // Captured before listening so the animation starts from the current window brightness.
        // The system default (-1) has no level to start from, so the screen goes to full at once.
        val initialBrightness = window.attributes.screenBrightness.takeIf { it >= 0f } ?: 1f
        // A true callback animates brightness over 250 ms, for example from 0.4 up to 1. A false
        // callback changes nothing here.
        lightManager.startListen(this) {
            if (it) {
                ValueAnimator.ofFloat(initialBrightness, 1f).apply {
                    addUpdateListener { animValue ->
                        window.attributes = window.attributes.apply {
                            screenBrightness = animValue.animatedValue as Float
                        }
                    }
                    duration = 250
                    interpolator = DecelerateInterpolator()
                    start()
                }
            }
        }
    }

    override fun onStop() {
        findViewById<OzOvalView>(R.id.ozOval).stop()
        lightManager.stopListen()
        super.onStop()
        // Skipped when permissions were refused or the activity stopped before the posted setup
        // ran.
        if (::actionsDelegate.isInitialized) {
            actionsDelegate.logCurrentActionError("Activity was stopped (back pressed or screen of)")
            actionsDelegate.logLivenessCheckFinished("Activity was stopped (back pressed or screen of)")
        }
        // Leaving the screen, for example with the home button, ends the check. The caller sees
        // whatever result was set before, or RESULT_CANCELED.
        if (!hasCorruptedCamera) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if the registered cancelable is still this one, so a newer instance's
        // registration is not erased.
        if (OzLivenessSDK.currentLivenessCancelable?.get() == cancelable) {
            OzLivenessSDK.currentLivenessCancelable = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the reinitialized instance's result on as this activity's own, whatever the
        // request code, so the caller sees one outcome.
        setResult(resultCode, data)
        finish()
    }

    override fun consumeImageForAnalyze(image: FirebaseVisionImage) {
        // If a frame arrives before the posted setup ran, the uninitialized faceAnalyzer throws
        // inside runWithCatching.
        runWithCatching { faceAnalyzer.analyzeData(image) }
    }

    private fun initLayout() {
        setContentView(R.layout.activity_action)
        findViewById<TextView>(R.id.scanHint).text = getLocalizedString(R.string.see_on_this_text)
        findViewById<ImageButton>(R.id.close).setOnClickListener { onBackPressed() }
        findViewById<ImageButton>(R.id.close).setImageResource(OzLivenessSDK.customization.cancelButtonCustomization.customImage)
        // The center hint style is applied to both text views. Each property is set only when it
        // is non-null, otherwise the layout value stays.
        arrayOf(
                findViewById<TextView>(R.id.centerHint),
                findViewById<TextView>(R.id.scanHint)
        ).forEach {
            OzLivenessSDK.customization.centerHintCustomization.run {
                textColor?.let { color -> it.setTextColor(color) }
                typeface?.let { typeface -> it.typeface = typeface }
                textSize?.let { size -> it.setTextSize(TypedValue.COMPLEX_UNIT_SP, size) }
                letterSpacing?.let { spacing -> it.letterSpacing = spacing }
            }
        }
        findViewById<ImageView>(R.id.logo).visibility = if (OzLivenessSDK.customization.frameCustomization.logoEnabled) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.versionText).apply {
            setTextColor(OzLivenessSDK.customization.versionTextCustomization.textColor)
        }
        findViewById<Button>(R.id.viewLog).setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
        findViewById<TextView>(R.id.versionText).text = Info.versionLivenessSdk
        findViewById<TextView>(R.id.versionText).setOnClickListener {
            // The tap does nothing unless the start intent allowed debug visualization. The log
            // text's visibility follows the oval's flag.
            if (allowDebugVisualization) {
                findViewById<OzOvalView>(R.id.ozOval).debugVisualization = !findViewById<OzOvalView>(R.id.ozOval).debugVisualization
                findViewById<TextView>(R.id.logText).visibility = if (findViewById<OzOvalView>(R.id.ozOval).debugVisualization) View.VISIBLE else View.GONE
                showToast("Debug Visualization")
            }
        }
        // off() sets -1, which lets the window return to the system brightness instead of holding
        // a fixed level.
        findViewById<OzOvalView>(R.id.ozOval).flashListener = object : OzOvalView.FlashListener {
            override fun on() {
                window.apply {
                    attributes = attributes.apply {
                        screenBrightness = 1f
                    }
                }
            }

            override fun off() {
                window.apply {
                    attributes = attributes.apply {
                        screenBrightness = -1f
                    }
                }
            }
        }
    }

    /**
     * Result codes: RESULT_OK with media, or an OzLivenessResultCode. Only ERROR,
     * ATTEMPTS_EXHAUSTED_ERROR and VIDEO_RECORD_ERROR carry an error message.
     */
    private fun shutDown(
            resultCode: Int,
            result: List<OzMedia>? = null,
            errorMessage: String? = null
    ) {
        // The localized prefix is joined to the raw message with no separator: ERROR with message
        // "x" delivers the unknown_error string followed directly by "x". ATTEMPTS_EXHAUSTED_ERROR
        // ignores errorMessage.
        val errorMessageToDeliver = when (resultCode) {
            OzLivenessResultCode.ERROR -> "${getLocalizedString(R.string.unknown_error)}${errorMessage ?: ""}"
            OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR -> getLocalizedString(R.string.number_of_attempts_exhausted)
            OzLivenessResultCode.VIDEO_RECORD_ERROR -> "${getLocalizedString(R.string.camera_error)}${errorMessage ?: ""}"
            else -> null
        }
        if (::actionsDelegate.isInitialized) {
            actionsDelegate.logCurrentActionError(errorMessageToDeliver ?: "")
            // The logged reason is unlocalized and separate from the delivered message. RESULT_OK
            // and FORCE_CLOSED deliver no message but still log a reason.
            val reason = when (resultCode) {
                Activity.RESULT_OK -> "Success"
                OzLivenessResultCode.ERROR -> errorMessage ?: ""
                OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR -> "Attempts exhausted"
                OzLivenessResultCode.VIDEO_RECORD_ERROR -> errorMessage ?: ""
                OzLivenessResultCode.FORCE_CLOSED -> "Force closed from application"
                else -> ""
            }
            actionsDelegate.logLivenessCheckFinished(reason)
        }
        val intent = Intent().apply {
            errorMessageToDeliver?.let { putExtra("com.zenmebex.liveness.sdk.ERROR_MESSAGE", it) }
            // The media list is stored as an array extra; with no result the key is absent.
            result?.let { putExtra("com.zenmebex.liveness.sdk.MEDIA_RESULT", it.toTypedArray()) }
        }
        setResult(resultCode, intent)
        finish()
    }

    override fun onError(throwable: Throwable) {
        // The handler is told first; the check still ends with ERROR when no handler is held.
        errorHandler?.get()?.onError(throwable)
        shutDown(OzLivenessResultCode.ERROR, errorMessage = throwable.message)
    }

    internal fun showMessageDialogTimeout() {
        runOnUiThread {
            try {
                // Any exception while building or showing the dialog is dropped.
                AlertDialog.Builder(this, OzLivenessSDK.customization.dialogCustomization.style)
                        .setTitle(getLocalizedString(R.string.oz_alert_dialog_fail_action_title))
                        .setMessage(getLocalizedString(R.string.oz_action_repeat))
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener {
                            // Dismissing the dialog in any way, not just with OK, restarts the
                            // current action.
                            actionsDelegate.restartCurrentAction("restart after timeout. New attempt")
                        }
                        .show()
            } catch (e: Exception) {
            }
        }
    }

    internal val faceAnalyzeListener = object : FaceAnalyzer.Listener {
        override fun onAnalyzed(result: FaceAnalyzer.AnalyzeResult) {
            if (positionMapper == null) {
                positionMapper = PositionMapper(
                        Size(previewTexture.width, previewTexture.height),
                        result.analyzedSize
                )
            }
            // A null bounding box sets faceRect to null on the oval view.
            findViewById<OzOvalView>(R.id.ozOval).faceRect = result.boundingBox?.run { positionMapper!!.mapToPreview(this).toRectF() }
            val rightOpen = result.face?.leftEyeOpenProbability
            val leftOpen = result.face?.rightEyeOpenProbability
            // Shown only when debug visualization made logText visible. A null probability is
            // formatted as the text "null".
            val log = StringBuilder()
                    .append("right Eye: ")
                    .append(String.format("%.2f", rightOpen))
                    .append("\n")
                    .append("left Eye: ")
                    .append(String.format("%.2f", leftOpen))
                    .toString()
            findViewById<TextView>(R.id.logText).text = log
            // The face may be null and is passed on as is, together with the analyzed frame size.
            actionsDelegate.consumeFace(result.analyzedSize, result.face)
        }

        override fun faceCountError(faceCount: Int) {
            actionsDelegate.faceCountError(faceCount)
        }

    }

    internal fun getLocalizedString(id: Int): String =
            localeContext?.context?.getString(id) ?: getString(id)

    internal val delegateListener: ActionsDelegate.DelegateHost = object : ActionsDelegate.DelegateHost {
        // This is the base context, not the localized one from localeContext.
        override val context: Context get() = baseContext

        override val ozOval: OzOvalView
            get() = findViewById(R.id.ozOval)

        override val scanTextView: TextView
            get() = findViewById(R.id.scanHint)

        override val scenarioSessionId: String
            get() = this@ActionActivity.scenarioSessionId

        override fun showHint(hint: Int?) {
            runOnUiThread {
                // A null hint clears the center text; otherwise the localized string is shown.
                // Either way the update runs on the UI thread.
                findViewById<TextView>(R.id.centerHint).text = if (hint == null) {
                    ""
                } else getLocalizedString(hint)
            }
        }

        override fun actionTimeOut() {
            showMessageDialogTimeout()
        }

        override fun startRecordAction(name: String, listener: ResultListener) {
            // The video file is created from the action name and recorded through the camera base
            // class. The listener gets the recording outcome.
            val file = FileHelper.initFile(this@ActionActivity, name)
            startRecord(file, listener)
        }

        override fun stopRecordAction() {
            stopRecord()
        }

        override fun cancelRecordAction() {
            stopRecord()
        }

        override fun videoRecordError() {
            // Delivers VIDEO_RECORD_ERROR with only the localized camera error text, since no
            // message is passed.
            shutDown(OzLivenessResultCode.VIDEO_RECORD_ERROR)
            finish()
        }

        override fun noMoreActions(result: List<OzMedia>?) {
            if (result != null) {
                shutDown(Activity.RESULT_OK, result)
            } else {
                // NO_ACTIONS_ERROR carries no error message, and the logged reason is empty.
                shutDown(OzLivenessResultCode.NO_ACTIONS_ERROR)
            }
        }

        override fun attemptsExhausted() {
            shutDown(OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR)
        }

        // Starts a fresh instance with the same action names, parsed by valueOf, which throws for
        // a name that is not an OzAction. If the ACTIONS extra is missing, the list is empty. The
        // new instance's result is forwarded by onActivityResult.
        override fun forceReinit() {
            hasCorruptedCamera = true
            startActivityForResult(
                    OzLivenessSDK.createStartIntent(this@ActionActivity,
                            intent.getStringArrayExtra("com.zenmebex.liveness.sdk.ACTIONS")?.map {
                                OzLivenessSDK.OzAction.valueOf(it)
                            } ?: emptyList()
                    ),
                    1
            )
        }
    }
}
