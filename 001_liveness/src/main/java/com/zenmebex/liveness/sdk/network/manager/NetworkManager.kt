/*
 * Runs one liveness check end to end using state held in the companion. getResult stores the
 * callbacks, then on an IO coroutine uploads a video or media file through ZenmeBexServiceOld,
 * into a new folder when folder_id is empty or into the given one otherwise. The CountDownFinish
 * callbacks set dataResponse and call startListResultResponse, which finishes, fails, or reports
 * progress and restarts countDownTimerResponse. Each finish or failure runs reset before
 * onCompletion. Because every field is shared, a second getResult overwrites the callbacks of the
 * first; login uses none of this state.
 */
package com.zenmebex.liveness.sdk.network.manager

import android.util.Log

import com.zenmebex.liveness.sdk.actions.model.LivenessCheckResult
import com.zenmebex.liveness.sdk.actions.model.OzDataResponse
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusMediaAnalyse
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusVideoAnalyse
import com.zenmebex.liveness.sdk.utility.enums.ResultCode

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Has no instance members; everything is reached through the companion, as in
 * NetworkManager.getResult.
 */
@Deprecated("Use instead RequestManager")
class NetworkManager {

    companion object {

        /**
         * Read here only to fill LivenessCheckResult.folderId; reset sets it back to null.
         */
        internal var folderID: String? = null
        internal var mediaID: String? = null
        internal var analyseID: String? = null
        internal var analyseType = 0

        /**
         * Written by the CountDownFinish callbacks just before they call startListResultResponse;
         * its state string picks the branch there and its resolution the result code.
         */
        internal var dataResponse: AnalysesResponse? = null

        /**
         * Both status callbacks and onCompletion start as no-op lambdas, so calls made before any
         * getResult do nothing instead of failing.
         */
        internal var onStatusChange: (status: OzApiStatusVideoAnalyse) -> Unit = {}
        /**
         * Only the media upload methods call this; every later status update, media flow included,
         * goes through onStatusChange.
         */
        internal var onStatusMediaChange: (status: OzApiStatusMediaAnalyse) -> Unit = {}

        internal var onCompletion: (result: LivenessCheckResult) -> Unit = {}

        internal val TAG_NETWORK_MANAGER = "OzLivenessSDK:NetworkManager"

        /**
         * Both arguments are 2000 ms.
         */
        internal val countDownTimerResponse = CountDownTimerResponse(2000L, 2000L)

        /**
         * Uploads the analyze request data and reports the status and the result through the callbacks
         *
         * @param ozDataResponse The analyze request data
         * @param folder_id Folder to upload into; empty to create a new one
         * @param onStatusChange Callback for status of the analyze
         * @param onCompletion Callback for result of the analyze
         */
        fun getResult(
                ozDataResponse: OzDataResponse,
                onStatusChange: (status: OzApiStatusVideoAnalyse) -> Unit,
                onCompletion: (result: LivenessCheckResult) -> Unit,
                folder_id: String = ""
        ) {

            // Set before the coroutine starts so the upload's first status report already reaches
            // these callbacks; any earlier request's callbacks are replaced.
            this.onCompletion = onCompletion
            this.onStatusChange = onStatusChange

            // Returns at once and discards the Job, unlike login, which hands its Job back.
            GlobalScope.launch(Dispatchers.IO) {
                // The default empty string selects a new folder; any other value is passed on as
                // an existing folder id without a check.
                if (folder_id.isEmpty()) {
                    uploadVideoAndCreateFolder(ozDataResponse)
                } else {
                    uploadVideoInCreatedFolder(ozDataResponse, folder_id)
                }
            }
        }

        fun getResult(
                ozMediaResponse: OzMediaResponse,
                onStatusChange: (status: OzApiStatusMediaAnalyse) -> Unit,
                onCompletion: (result: LivenessCheckResult) -> Unit,
                folder_id: String = ""
        ) {

            this.onCompletion = onCompletion
            // This overload sets onStatusMediaChange and leaves onStatusChange as whatever an
            // earlier call or the default set.
            this.onStatusMediaChange = onStatusChange

            GlobalScope.launch(Dispatchers.IO) {
                if (folder_id.isEmpty()) {
                    uploadMediaAndCreateFolder(ozMediaResponse)
                } else {
                    uploadMediaInCreatedFolder(ozMediaResponse, folder_id)
                }
            }
        }

        /**
         * Clears ids and dataResponse but keeps the callbacks and the timer, so those survive into
         * the next request.
         */
        private fun reset() {
            folderID = null
            mediaID = null
            analyseID = null
            analyseType = 0
            dataResponse = null
        }

        /**
         * Login to the OZ LivenessSDK services
         *
         * @param email Client's email
         * @param password Client's password
         * @param onSuccess Callback for receiving token
         * @param onError Optional callback for receiving messages about issues with login
         */
        fun login(
                email: String,
                password: String,
                onSuccess: (token: String) -> Unit,
                onError: ((error: String?, code: Int?) -> Unit)?
        ): Job {

            // Touches none of the companion state, so it can run alongside an analysis; the
            // returned Job lets the caller cancel or join it.
            return GlobalScope.launch(Dispatchers.IO) {
                loginCoroutine(email, password, onSuccess, onError)
            }

        }

        /**
         * Failures of the auth call itself go straight to onError; only responses come through the
         * lambda.
         */
        private fun loginCoroutine(
                email: String,
                password: String,
                onSuccess: (token: String) -> Unit,
                onError: ((error: String?, code: Int?) -> Unit)?
        ) {
            @Suppress("DEPRECATION")
            ZenmeBexServiceOld().auth(email, password, { response ->
                val token = response.body()?.access_token
                // A response whose body is missing or has no access_token goes to onError with its
                // message and code, such as a 401; with a null onError nothing is reported.
                if (token != null) onSuccess(token) else onError?.invoke(response.message(), response.code())
            }, onError)
        }

        /**
         * Asks for the result again once countDownTimerResponse has run out.
         */
        private fun listResultCoroutine() {
            countDownTimerResponse.start()
        }

        /**
         * Upload video to the service
         */
        private fun uploadVideoAndCreateFolder(
                ozDataResponse: OzDataResponse
        ) {

            @Suppress("DEPRECATION")
            val serviceAPI = ZenmeBexServiceOld()
            // Runs inside the IO coroutine, so the status callback is called off the caller's
            // thread.
            onStatusChange(OzApiStatusVideoAnalyse.UPLOAD_STATUS_PROCESSING)

            val videoFile = ozDataResponse.videoFile
            // A null tag throws NullPointerException inside the coroutine before any upload
            // starts, and no callback is told.
            val tag = ozDataResponse.tag!!

            serviceAPI.uploadVideo(
                    videoFile,
                    tag,
                    FolderUploadCallback(serviceAPI),
                    FolderUploadFailureCallback
            )
        }

        private fun uploadMediaAndCreateFolder(
                ozMediaResponse: OzMediaResponse
        ) {

            @Suppress("DEPRECATION")
            val serviceAPI = ZenmeBexServiceOld()
            onStatusMediaChange(OzApiStatusMediaAnalyse.UPLOAD_STATUS_PROCESSING)

            val mediaFile = File(ozMediaResponse.filePath)
            // Gives names such as "photo_123456" from the current millis; the when has no else, so
            // a new Type value must get its own branch here to compile.
            val mediaName = when(ozMediaResponse.type) {
                OzMediaResponse.Type.PHOTO -> "photo_${System.currentTimeMillis()}"
                OzMediaResponse.Type.VIDEO -> "video_${System.currentTimeMillis()}"
            }
            val isVideo = ozMediaResponse.type == OzMediaResponse.Type.VIDEO

            // Loads the whole file into memory; a missing file throws inside the coroutine.
            // fileName keeps the on-disk name, apart from the generated mediaName.
            val byteArray = mediaFile.readBytes()
            val fileName = mediaFile.name
            val tag = ozMediaResponse.tag!!

            serviceAPI.uploadMedia(
                isVideo,
                byteArray,
                mediaName,
                fileName,
                tag,
                FolderUploadDone(serviceAPI),
                FolderUploadFailure()
            )
        }

        /**
         * Upload video to the actual created folder
         */
        private fun uploadVideoInCreatedFolder(ozDataResponse: OzDataResponse, folderId: String) {
            @Suppress("DEPRECATION")
            val serviceAPI = ZenmeBexServiceOld()
            onStatusChange(OzApiStatusVideoAnalyse.UPLOAD_STATUS_PROCESSING)

            val videoFile = ozDataResponse.videoFile
            val tag = ozDataResponse.tag!!

            // folderId goes both to the upload and to MediaUploadCallback, together with the
            // original request data.
            serviceAPI.uploadVideoWithFolderId(
                    videoFile,
                    folderId,
                    tag, MediaUploadCallback(folderId, serviceAPI, ozDataResponse), MediaUploadFailureCallback)
        }

        private fun uploadMediaInCreatedFolder(ozMediaResponse: OzMediaResponse, folderId: String) {
            @Suppress("DEPRECATION")
            val serviceAPI = ZenmeBexServiceOld()
            onStatusMediaChange(OzApiStatusMediaAnalyse.UPLOAD_STATUS_PROCESSING)

            // Same preparation as uploadMediaAndCreateFolder; only the service call and the
            // callbacks, which receive folderId, differ.
            val mediaFile = File(ozMediaResponse.filePath)
            val mediaName = when(ozMediaResponse.type) {
                OzMediaResponse.Type.PHOTO -> "photo_${System.currentTimeMillis()}"
                OzMediaResponse.Type.VIDEO -> "video_${System.currentTimeMillis()}"
            }
            val isVideo = ozMediaResponse.type == OzMediaResponse.Type.VIDEO

            val byteArray = mediaFile.readBytes()
            val fileName = mediaFile.name
            val tag = ozMediaResponse.tag!!

            serviceAPI.uploadMediaWithFolderId(
                    isVideo,
                    byteArray,
                    mediaName,
                    fileName,
                    folderId,
                    tag,
                    MediaUploadDone(folderId, serviceAPI, ozMediaResponse),
                    MediaUploadFailure()
            )
        }

        /**
         * Reports to the video status callback even when a media upload failed. Like a finished
         * analysis, it calls reset once the result holds folderID, so a later call starts clean.
         */
        internal fun returnFailure(errorCode: OzApiRequestErrors, code: Int?, error: String?) {

            Log.d(TAG_NETWORK_MANAGER, "API Request error. Type:${errorCode.name}, code: $code, error: $error")

            // The status is cleared before the result is built, matching the FINISHED path.
            onStatusChange(OzApiStatusVideoAnalyse.NULL_TEXT)

            // Prefixes the code when present: error "timeout" with code 504 gives "[504] timeout",
            // code 401 alone gives "[401] ", and both null give "".
            val errorDetails = run {
                var details = error ?: ""
                code?.run {
                    details = "[$code] $details"
                }
                details
            }
            // A null resultCode marks the result as a failure; folderID is read when the
            // constructor runs, before the reset below clears it.
            LivenessCheckResult(
                    resultCode = null,
                    errorCode = errorCode,
                    errorDetails = errorDetails,
                    folderId = folderID
            ).run {
                // Resetting first means state that a new request sets up from inside onCompletion
                // is not wiped afterwards.
                reset()
                onCompletion(this)
            }
        }

        internal fun startListResultResponse() {

            Log.d(TAG_NETWORK_MANAGER, "startListResultResponse. state: ${dataResponse?.state}")

            // Matches exact strings; a null dataResponse or any other state, for example "QUEUED",
            // falls through with no status and no completion.
            when (dataResponse?.state) {
                "FINISHED" -> {

                    // Only a resolution of exactly "SUCCESS" yields SUCCESS; any other value, null
                    // included, gives DECLINED.
                    LivenessCheckResult(
                            resultCode = when (dataResponse?.resolution) {
                                "SUCCESS" -> ResultCode.SUCCESS
                                else -> ResultCode.DECLINED
                            },
                            errorCode = null,
                            errorDetails = null,
                            folderId = folderID
                    ).run {
                        // The result already holds folderID, so clearing it here keeps its folderId
                        // intact.
                        reset()
                        // The status is cleared before completion, so a caller sees NULL_TEXT
                        // first and the result after.
                        onStatusChange(OzApiStatusVideoAnalyse.NULL_TEXT)
                        onCompletion(this)
                    }
                }
                "PROCESSING" -> {
                    // Sent on each PROCESSING response, so the caller can get it several times for
                    // one analysis.
                    onStatusChange(OzApiStatusVideoAnalyse.UPLOAD_STATUS_DONE)

                    // Each PROCESSING pass starts the shared countDownTimerResponse once more.
                    GlobalScope.launch(Dispatchers.IO) {
                        listResultCoroutine()
                    }
                }
                "FAILED" -> {
                    // FAILED carries no code or message, so errorDetails ends up as "".
                    returnFailure(
                            errorCode = OzApiRequestErrors.SERVER_ERROR,
                            code = null,
                            error = null
                    )
                }
            }

        }
    }
}
