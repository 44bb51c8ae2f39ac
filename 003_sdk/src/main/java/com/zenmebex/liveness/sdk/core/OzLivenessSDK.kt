package com.zenmebex.liveness.sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zenmebex.liveness.sdk.core.model.OzAnalysisResult
import com.zenmebex.liveness.sdk.core.model.OzUploadResult
import com.zenmebex.liveness.sdk.api.scripts.BaseScript
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.customization.OzCustomization
import com.zenmebex.liveness.sdk.logging.OzLogging
import com.zenmebex.liveness.sdk.screens.ActionActivity
import com.zenmebex.liveness.sdk.screens.OldActionActivity
import com.zenmebex.liveness.sdk.screens.ResolutionHelper
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.system.Info
import com.zenmebex.liveness.sdk.system.LicenseManager
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

/**
 * The SDK's entry point for the host app: settings, the liveness check screen, and the calls to
 * the analysis server.
 */
object OzLivenessSDK {

    enum class OzAction { Smile, EyeBlink, HeadUp, HeadDown, HeadLeft, HeadRight, ZoomIn, ZoomOut, Scan, Blank }

    /**
     * The languages that the SDK's texts ship in; with none set, the device's language is used.
     */
    enum class OzLocalizationCode(val locale: Locale) {
        EN(Locale.ENGLISH),
        RU(Locale("ru"))
    }

    var baseURL: String? = null
    var accessToken: String? = null
    var localizationCode: OzLocalizationCode? = null
    var customization = OzCustomization()
    val logging = OzLogging

    /**
     * One id for the whole run of the host app, written into every journal entry.
     */
    val sessionId: String = UUID.randomUUID().toString()

    var context: Context? = null
        private set

    fun setContext(context: Context) {
        this.context = context
        LicenseManager.start(context)
    }

    var currentLivenessCancelable: WeakReference<Cancelable>? = null

    /**
     * The check screen for these actions: the camera2 fallback screen on a device whose camera
     * failed to deliver frames before, or is known to, else the regular one.
     */
    fun createStartIntent(
        activity: Activity,
        actions: List<OzAction>,
        attemptsCount: Int = 5,
        totalAttemptsCount: Int = 5,
        allowDebugVisualization: Boolean = false
    ): Intent {
        setContext(activity.applicationContext)
        val names = actions.map { it.name }.toTypedArray()
        val corruptedCamera = PreferencesHelper(activity).getBoolean(PreferencesHelper.KEY_CORRUPTED_CAMERA)
                || Info.model in ResolutionHelper.devicesWithCorruptedCamera
        return if (corruptedCamera) {
            OldActionActivity.createStartIntent(activity, names, attemptsCount, totalAttemptsCount, allowDebugVisualization, null)
        } else {
            ActionActivity.createStartIntent(activity, names, attemptsCount, totalAttemptsCount, allowDebugVisualization, null)
        }
    }

    fun getResultFromIntent(intent: Intent?): List<OzMedia>? =
        intent?.getParcelableArrayExtra("com.zenmebex.liveness.sdk.MEDIA_RESULT")?.map { it as OzMedia }

    fun getErrorFromIntent(intent: Intent?): String? = intent?.getStringExtra("com.zenmebex.liveness.sdk.ERROR_MESSAGE")

    /**
     * Closes the running check screen, which returns OzLivenessResultCode.FORCE_CLOSED.
     */
    fun cancelLiveness() {
        currentLivenessCancelable?.get()?.cancel()
    }

    /**
     * Logs in to the analysis server at baseURL; the token and the URL are stored for later calls.
     */
    fun login(context: Context, email: String, password: String, listener: StatusListener<String>): Cancelable? {
        setContext(context.applicationContext)
        return BaseScript.login(context, email, password, SdkLoginListener(PreferencesHelper(context), listener))
    }

    fun uploadMediaAndAnalyze(
        context: Context,
        mediaList: List<OzMedia>,
        statusListener: StatusListener<List<OzAnalysisResult>>?
    ): Cancelable? {
        setContext(context.applicationContext)
        return BaseScript.uploadMediaAndAnalyze(context, mediaList, statusListener)
    }

    fun uploadMedia(context: Context, mediaList: List<OzMedia>, statusListener: StatusListener<OzUploadResult>?): Cancelable? {
        setContext(context.applicationContext)
        return BaseScript.uploadMedia(context, mediaList, statusListener)
    }

    /**
     * Deletes the videos that the checks recorded.
     */
    fun clearActionVideos(context: Context) = FileHelper.clearMediaFiles(context)
}
