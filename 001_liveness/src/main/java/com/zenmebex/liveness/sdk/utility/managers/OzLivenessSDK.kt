/*
 * Holds the liveness SDK's global settings and its public entry points. It builds the intent that
 * starts the action-recording screen and reads media results or an error message back from the
 * returned intent. It also manages a login whose server URL and token are kept in
 * PreferencesManager. login must succeed before isLogged reports true, and the media returned by
 * getResultFromIntent can then be passed to uploadMediaAndAnalyze. Several fields remain only as
 * deprecated global state.
 */
package com.zenmebex.liveness.sdk.utility.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import com.zenmebex.liveness.sdk.actions.model.OzDataResponse
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.customization.OzCustomization
import com.zenmebex.liveness.sdk.network.manager.LoginStatusListener
import com.zenmebex.liveness.sdk.network.manager.RequestsManager
import com.zenmebex.liveness.sdk.network.manager.UploadAndAnalyzeStatusListener
import com.zenmebex.liveness.sdk.utility.enums.Action
import com.zenmebex.liveness.sdk.utility.enums.OzLocale
import com.zenmebex.liveness.sdk.utility.enums.ResultCode
import com.zenmebex.liveness.sdk2.common.FilesHelper
import com.zenmebex.liveness.sdk2.screen.OldActionActivity
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Entry point of the liveness SDK with its settings and public methods
 */
object OzLivenessSDK {

    const val LOG_TAG = "OzLivenessSDK"

    /**
     * Exception handler that receives exceptions caught by the SDK
     */
    @Keep
    interface ErrorHandler {
        @Keep
        fun onError(throwable: Throwable)
    }

    @Deprecated("")
    internal var errorHandler: WeakReference<ErrorHandler>? = null

    /**
     * Set this to provide exception handler
     */
    @Keep
    @Deprecated("")
    fun setErrorHandler(errorHandler: ErrorHandler) {
        // Only the stored WeakReference is cleared. The handler is held weakly, so a caller must
        // keep its own strong reference to it or it may be collected.
        this.errorHandler?.clear()
        this.errorHandler = WeakReference(errorHandler)
    }

    @Deprecated("")
    @Keep
    var ozCustomization = OzCustomization()

    /**
     * Server token
     */
    @Keep
    var ozToken: String? = null

    /**
     * API server URL
     */
    @Keep
    var serverURL: String? = null

    @Keep
    var locale: OzLocale? = null

    @Deprecated("")
    const val EXTRA_ERROR_MESSAGE = "com.zenmebex.liveness.sdk.ERROR_MESSAGE"

    @Keep
    fun createStartIntent(
        caller: Activity,
        actions: List<OzAction>,
        attempts: Int,
        totalAttempts: Int,
        allowDebugVisualization: Boolean,
        errorHandler: ErrorHandler? = null,
        customization: OzCustomization? = OzCustomization()
    ): Intent {
        // Actions travel as their enum names, so listOf(Smile, EyeBlink) becomes arrayOf("Smile",
        // "EyeBlink").
        return OldActionActivity.createStartIntent(
            caller,
            actions.map { action -> action.name }.toTypedArray(),
            attempts,
            totalAttempts,
            allowDebugVisualization,
            errorHandler,
            customization
        )
    }

    @Keep
    fun getResultFromIntent(data: Intent?): List<OzMediaResponse>? {
        // Returns null if the intent or the extra is missing, and array elements that are not
        // OzMediaResponse are dropped rather than failing the cast.
        return data
            ?.getParcelableArrayExtra(Extra.EXTRA_MEDIA_RESULT)
            ?.mapNotNull { parcelable -> parcelable as? OzMediaResponse }
    }

    @Keep
    fun getErrorFromIntent(data: Intent?): String? {
        return data?.getStringExtra(Extra.EXTRA_ERROR_MESSAGE)
    }

    @Keep
    fun isLogged(context: Context): Boolean {
        // A stored token and a stored server URL are both required; if either is null, the user is
        // not logged in.
        val preferencesManager = PreferencesManager(context)
        return preferencesManager.getString(PreferencesManager.KEY_TOKEN) != null
                && preferencesManager.getString(PreferencesManager.KEY_SERVER_URL) != null
    }

    @Keep
    fun login(
        context: Context,
        url: String,
        username: String,
        password: String,
        listener: LoginStatusListener
    ) {
        val preferencesManager = PreferencesManager(context)
        // The URL is saved and the old token cleared before the request, so isLogged stays false
        // until onSuccess stores a new token, and it remains false after a failed login.
        preferencesManager.putString(PreferencesManager.KEY_SERVER_URL, url)
        preferencesManager.putString(PreferencesManager.KEY_TOKEN, null)
        val sdkLoginListener = object : LoginStatusListener {
            override fun onSuccess(token: String) {
                // The token is persisted before the caller's listener runs, so isLogged already
                // returns true inside the caller's onSuccess.
                preferencesManager.putString(PreferencesManager.KEY_TOKEN, token)
                listener.onSuccess(token)
            }

            override fun onError(
                errorCode: Int,
                errorMessage: String
            ) {
                // Errors are forwarded unchanged, and the token stays null.
                listener.onError(errorCode, errorMessage)
            }
        }
        RequestsManager.login(context, url, username, password, sdkLoginListener)
    }

    @Keep
    fun logOut(context: Context) {
        // Clearing both keys makes isLogged return false.
        val preferencesManager = PreferencesManager(context)
        preferencesManager.putString(PreferencesManager.KEY_SERVER_URL, null)
        preferencesManager.putString(PreferencesManager.KEY_TOKEN, null)
    }

    /**
     * Deletes the recorded media files
     */
    fun clearActionVideos(context: Context) {
        FilesHelper.clearMediaFiles(context)
    }

    @Keep
    fun uploadMediaAndAnalyze(
        context: Context,
        mediaList: List<OzMediaResponse>,
        statusListener: UploadAndAnalyzeStatusListener? = null
    ) {
        RequestsManager.uploadMediaAndAnalyze(context, mediaList, statusListener)
    }

    @Deprecated("")
    @Keep
    var allowDebugVisualization: Boolean = false

    @Deprecated("")
    @get:Keep
    val requestCode: Int by lazy { 0 }

    @Keep
    enum class OzAction {
        /**
         * Renaming a constant changes the string that createStartIntent puts into the start
         * intent.
         */
        Smile, ZoomIn, ZoomOut, EyeBlink, HeadUp, HeadDown, HeadLeft, HeadRight, Scan
    }

    @Deprecated("")
    @Keep
    var actions: ArrayList<Action>? = null

    @Deprecated("")
    @Keep
    var singleCount: Int? = null

    @Deprecated("")
    @Keep
    var commonCount: Int? = null

    @Deprecated("use instead field ozMediaResponse")
    @Keep
    var ozDataResponse: ArrayList<OzDataResponse>? = null
        /**
         * Readable from outside the module but assignable only inside it.
         */
        internal set

    @Deprecated("")
    @Keep
    var ozMediaResponse: ArrayList<OzMediaResponse>? = null
        internal set


    /**
     * @property resultStatus all action result status
     */
    @Keep
    @Deprecated("use resultCode in onActivityResult")
    var resultStatus = ResultCode.SUCCESS
        internal set

    /**
     * Intent extra keys. EXTRA_ERROR_MESSAGE matches the deprecated top-level constant of the same
     * name, so either key reads the same extra.
     */
    object Extra {
        const val EXTRA_ACTIONS = "com.zenmebex.liveness.sdk.ACTIONS"
        const val EXTRA_ATTEMPTS = "com.zenmebex.liveness.sdk.ATTEMPTS"
        const val EXTRA_TOTAL_ATTEMPTS = "com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS"
        const val EXTRA_ALLOW_DEBUG_VISUALIZATION = "com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION"
        const val EXTRA_MEDIA_RESULT = "com.zenmebex.liveness.sdk.MEDIA_RESULT"
        const val EXTRA_ERROR_MESSAGE = "com.zenmebex.liveness.sdk.ERROR_MESSAGE"
    }
}
