/*
 * Uploads a set of captured photos and videos to a remote service one at a time, asks the service
 * to analyse the folder they land in, and polls until the analyses finish, reporting progress,
 * results or errors through a listener. uploadMediaAndAnalyze refreshes the shared service client,
 * fills a SessionValues and starts an IO coroutine. From there takeNextMedia and uploadMedia call
 * each other until the queue is empty, then startAnalyze runs. startListAnalysesResponse keeps
 * calling checkResult while any analysis is PROCESSING, then maps states to result codes, deletes
 * the local files and calls onSuccess. serviceAPI and context are shared by every call, so a new
 * upload session replaces both for any session still running; login stores its context but uses
 * its own service client.
 */
package com.zenmebex.liveness.sdk.network.manager

import android.content.Context
import android.util.Log
import com.zenmebex.base.utils.OzLogger
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.model.LivenessCheckResult
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.network.models.analyses.AddAnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse
import com.zenmebex.liveness.sdk.network.services.ZenmeBexService
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusMediaAnalyse
import com.zenmebex.liveness.sdk.utility.enums.ResultCode
import com.zenmebex.liveness.sdk.utility.helpers.APIUtils
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk.utility.managers.PreferencesManager
import com.zenmebex.liveness.sdk2.common.LocaleContext
import java.io.File
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object RequestsManager {

    private const val TAG = "OzLivenessSDK"

    /**
     * Read by getString, which fails through !! when it is null, so it must be set before any
     * status or error text is built. uploadMediaAndAnalyze sets it to a possibly localized context
     * and login sets it too; clearMediaFiles does nothing while it is null.
     */
    internal var context: Context? = null

    /**
     * Starts with an empty URL and token and is rebuilt by reinitService at the start of every
     * upload session.
     */
    private var serviceAPI: ZenmeBexService = ZenmeBexService("", "")

    private fun reinitService(context: Context) {
        val prefs = PreferencesManager(context)
        // Order of preference is the value set on OzLivenessSDK, then the stored preference, and
        // an empty string when neither exists; the token follows the same order.
        val url = OzLivenessSDK.serverURL ?: prefs.getString(PreferencesManager.KEY_SERVER_URL) ?: ""
        val token = OzLivenessSDK.ozToken ?: prefs.getString(PreferencesManager.KEY_TOKEN) ?: ""
        serviceAPI = ZenmeBexService(url, token)
    }

    fun uploadMediaAndAnalyze(
        context: Context,
        mediaList: List<OzMediaResponse>,
        statusListener: UploadAndAnalyzeStatusListener? = null
    ) {
        reinitService(context)
        // When an SDK locale is set, strings are resolved through a LocaleContext; if that yields
        // a null context, the plain context is used instead.
        RequestsManager.context = OzLivenessSDK.locale?.let {
            LocaleContext(context, it).context ?: context
        } ?: context
        val currentSession = SessionValues(statusListener = statusListener)
        currentSession.mediaToUpload.addAll(mediaList)
        // count stays fixed for the session and is the denominator in status text, so three items
        // show 1/3, 2/3 and 3/3.
        currentSession.count = mediaList.size
        // Every file is collected up front, so both the success path and the failure path delete
        // all captured files, even those never uploaded.
        currentSession.files.addAll(mediaList.map { File(it.filePath) })
        // With no network the session ends at once with NO_NETWORK and the files are deleted.
        GlobalScope.launch(Dispatchers.IO) {
            if (APIUtils.isInternetAvailable()) {
                takeNextMedia(currentSession)
            } else {
                returnFailure(currentSession, OzApiRequestErrors.NO_NETWORK, null, null)
            }
        }
    }

    /**
     * poll removes the head of the queue and returns null once it is empty, which switches to
     * analysis. Each successful upload re-enters here, so only one upload is in flight at a time.
     */
    private fun takeNextMedia(currentSession: SessionValues) {
        val nextMedia = currentSession.mediaToUpload.poll()
        if (nextMedia != null) {
            uploadMedia(currentSession, nextMedia)
        } else {
            startAnalyze(currentSession)
        }
    }

    /**
     * A failed delete is ignored so that the remaining files are still attempted.
     */
    private fun clearMediaFiles(currentSession: SessionValues) {
        if (context != null) {
            currentSession.files.forEach {
                try {
                    it.delete()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    private fun uploadMedia(currentSession: SessionValues, media: OzMediaResponse) {
        Log.d(TAG, "Try upload ${media.tag?.value}")
        OzLogger.log(TAG, "size: ${mediaFile(media).length() / 1024} KB")
        // uploaded has not been incremented yet, so while the second of three items is uploading,
        // the text ends in 2/3.
        currentSession.statusListener?.onStatusChanged(status(media, currentSession, OzApiStatusMediaAnalyse.UPLOAD_STATUS_PROCESSING))
        // A local function, so both upload branches can pass it by reference. Any upload error
        // ends the session with UPLOAD_ERROR, and items still queued are not sent.
        fun onError(errors: String?, code: Int?) {
            returnFailure(currentSession, OzApiRequestErrors.UPLOAD_ERROR, code, errors)
        }
        // The first upload creates the folder, and its folder_id is saved before mediaUploaded
        // starts the next upload, so later items go through uploadMediaWithFolderId into the same
        // folder.
        if (currentSession.folderID == null) {
            serviceAPI.uploadMedia(
                isVideo(media),
                mediaFile(media).readBytes(),
                mediaName(media),
                mediaFile(media).name,
                media.tag!!,
                {
                    currentSession.statusListener?.onStatusChanged(
                            status(media, currentSession, OzApiStatusMediaAnalyse.UPLOAD_STATUS_DONE)
                    )
                    val responseFolderId = it.body()!!.folder_id!!
                    // The id is taken from the first entry of the response's media list; a null id
                    // is passed on as an empty string.
                    val mediaID = it.body()!!.media[0].media_id
                    currentSession.folderID = responseFolderId
                    mediaUploaded(currentSession, mediaID ?: "", media)
                    Log.d(TAG, "Successful upload. Folder id: $responseFolderId")
                    Log.d(TAG, "Successful upload. Media id: $mediaID")
                },
                ::onError
            )
        } else {
            serviceAPI.uploadMediaWithFolderId(
                isVideo(media),
                mediaFile(media).readBytes(),
                mediaName(media),
                mediaFile(media).name,
                currentSession.folderID!!,
                media.tag!!,
                {
                    currentSession.statusListener?.onStatusChanged(
                            status(media, currentSession, OzApiStatusMediaAnalyse.UPLOAD_STATUS_DONE)
                    )
                    // This endpoint answers with a list of media, and the id of its first element
                    // is used.
                    val mediaID = it[0].media_id!!
                    Log.d(TAG, "Successful upload. Folder id: ${currentSession.folderID}")
                    Log.d(TAG, "Successful upload. Media id: $mediaID")
                    mediaUploaded(currentSession, mediaID, media)
                },
                ::onError
            )
        }
    }

    private fun mediaUploaded(currentSession: SessionValues, mediaId: String, media: OzMediaResponse) {
        // Each entry pairs the media id returned by the server with the original media, so
        // startAnalyze can choose ids by type and tag.
        currentSession.uploaded++
        currentSession.uploadedMedia.add(Pair(mediaId, media))
        takeNextMedia(currentSession)
    }

    private fun startAnalyze(currentSession: SessionValues) {
        // The params map is attached only to the documents request.
        val params = mapOf("capabilities" to 492)
        // Builds up to three requests. Quality is always sent, over the ids of every video.
        // Documents covers the ids of every photo. Biometry is sent only when a PhotoIdFront
        // exists, and covers everything except PhotoIdBack. For example, two videos plus front and
        // back ID photos give quality over 2 ids, documents over 2 and biometry over 3.
        val analysesRequest = AddAnalysesRequest(
                listOf(
                        AnalysesRequest(
                                "quality",
                                null,
                                currentSession.uploadedMedia.filter { isVideo(it.second) }.map { it.first }
                        ),
                        // All photos go into a single documents request
                        currentSession.uploadedMedia
                                .filterNot { isVideo(it.second) }
                                .groupBy { true }
                                .map {
                                    // groupBy { true } puts all photos in one group, so at most
                                    // one documents request is made; with no photos the map is
                                    // empty and firstOrNull gives null, which filterNotNull then
                                    // drops.
                                    AnalysesRequest("documents", null, it.value.map { result -> result.first }, params)
                                }
                                .firstOrNull(),
                        currentSession.uploadedMedia.firstOrNull { it.second.tag == NetworkMediaTags.PhotoIdFront }
                                ?.let {
                                    AnalysesRequest(
                                        "biometry",
                                        null,
                                        currentSession.uploadedMedia.filter { media -> media.second.tag != NetworkMediaTags.PhotoIdBack }
                                            .map { it.first }
                                    )
                                }
                ).filterNotNull()
        )

        serviceAPI.addFolderAnalyses(
                currentSession.folderID!!,
                analysesRequest,
                {
                    // The video variant of the text is used here whatever mix of media was
                    // uploaded.
                    currentSession.statusListener?.onStatusChanged(
                            getString(OzApiStatusMediaAnalyse.ANALYSE_STATUS_PROCESSING.forVideo)
                    )
                    it.forEach {
                        Log.d(TAG, "Analyze ${it.analyse_id} ${it.type} ${it.resolution}")
                    }
                    // The first response is handled on the Main dispatcher, while later polls
                    // arrive from the IO coroutine in checkResult, so startListAnalysesResponse
                    // may run on either.
                    GlobalScope.launch(Dispatchers.Main) {
                        startListAnalysesResponse(currentSession, it)
                    }
                },
                { error, code ->
                    returnFailure(currentSession, OzApiRequestErrors.ANALYSIS_ERROR, code, error)
                }
        )
    }

    /**
     * Re-fetches every analysis of the folder and feeds the list back into
     * startListAnalysesResponse. The loop has no count limit in this code; it stops only when
     * nothing reports PROCESSING or a request or network check fails.
     */
    private fun checkResult(currentSession: SessionValues) {
        GlobalScope.launch(Dispatchers.IO) {
            if (APIUtils.isInternetAvailable()) {
                serviceAPI.listFolderAnalyses(
                        currentSession.folderID!!,
                        {
                            startListAnalysesResponse(currentSession, it)
                        },
                        { error, code ->
                            returnFailure(currentSession, OzApiRequestErrors.ANALYSIS_ERROR, code, error)
                        }
                )
            } else {
                returnFailure(currentSession, OzApiRequestErrors.NO_NETWORK, null, null)
            }
        }
    }

    private fun returnFailure(currentSession: SessionValues, errorCode: OzApiRequestErrors, code: Int?, error: String?) {
        Log.d(TAG, "API Request error. Type:${errorCode.name}, code: $code, error: $error")
        // A null status is sent here, as on the success path, before the final callback.
        currentSession.statusListener?.onStatusChanged(null)
        // Code 500 with error "timeout" gives "[500] timeout"; with both null the details are an
        // empty string.
        val err = (if (code != null) "[$code] " else "") + (error ?: "")
        val result = listOf(LivenessCheckResult(
            resultCode = null,
            errorCode = errorCode,
            errorDetails = err,
            folderId = currentSession.folderID
        ))
        // Files are deleted before the listener is told, so the listener cannot rely on them still
        // existing.
        clearMediaFiles(currentSession)
        // The listener receives a one-item list, plus the localized text for the error type
        // followed by the details.
        currentSession.statusListener?.onError(result, buildErrorMessage(result[0].errorCode, result[0].errorDetails))
    }

    private fun startListAnalysesResponse(currentSession: SessionValues, analysesResponses: List<AnalysesResponse>) {
        // Poll again while any analysis is still running
        if (analysesResponses.any { it.state == "PROCESSING" }) {
            // Any single PROCESSING entry causes another full fetch, scheduled through the delay
            // helper with 2000 as its argument.
            delay(2000) {
                checkResult(currentSession)
            }
        } else {
            analysesResponses.forEach {
                Log.d(TAG, "Analyze ${it.analyse_id} ${it.type} ${it.resolution}")
            }
            currentSession.statusListener?.onStatusChanged(
                    null
            )
            val result = analysesResponses.map {
                // FINISHED with resolution SUCCESS maps to SUCCESS, and FINISHED with any other
                // resolution maps to DECLINED. Every other state maps to ERROR and carries the
                // server's error_message.
                val code = when (it.state) {
                    "FINISHED" -> if (it.resolution == "SUCCESS") ResultCode.SUCCESS else ResultCode.DECLINED
                    else -> ResultCode.ERROR
                }
                LivenessCheckResult(
                    resultCode = code,
                    errorCode = null,
                    errorDetails = it.error_message,
                    folderId = currentSession.folderID,
                    type = it.type
                )
            }
            clearMediaFiles(currentSession)
            // Declined and errored analyses still arrive through onSuccess; onError is used only
            // when a request itself fails.
            currentSession.statusListener?.onSuccess(result, buildResultMessage(currentSession, result))
        }
    }

    /**
     * Authenticates with a client built from the given URL and an empty token; the shared
     * serviceAPI is left unchanged. The returned Job lets the caller cancel the attempt, and every
     * error is reported with code 0.
     */
    fun login(context: Context, url: String, email: String, password: String, listener: LoginStatusListener): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            RequestsManager.context=context
            if (APIUtils.isInternetAvailable()) {
                try {
                    val serviceAPI = ZenmeBexService(url, "")
                    serviceAPI.auth(
                        email, password,
                        {
                            listener.onSuccess(it.body()?.access_token!!)
                        },
                        { error, _ -> listener.onError(0, error ?: getString(R.string.unknown_error)) }
                    )
                } catch (ex: Exception) {
                    // Exceptions thrown while the auth call is being made end up here, and the
                    // exception message or a localized fallback is passed on.
                    ex.printStackTrace()
                    listener.onError(
                            0,
                        ex.message ?: getString(R.string.unknown_error)
                    )
                }
            } else listener.onError(0, getString(R.string.oz_check_internet_connection))
        }
    }

    private fun isVideo(media: OzMediaResponse) = media.type == OzMediaResponse.Type.VIDEO

    private fun mediaFile(media: OzMediaResponse) = File(media.filePath)

    private fun mediaName(media: OzMediaResponse) = when (media.type) {
        // The display name is a type prefix plus the current time in milliseconds; the real file
        // name is sent as a separate argument.
        OzMediaResponse.Type.PHOTO -> "photo_" + System.currentTimeMillis()
        OzMediaResponse.Type.VIDEO -> "video_" + System.currentTimeMillis()
    }

    /**
     * Builds a biometry line, then a documents line, then one quality line per uploaded video. For
     * example, biometry SUCCESS, documents DECLINED and quality SUCCESS on one tagged video give
     * "biometry: SUCCESS", "documents: DECLINED" and the tag with ": SUCCESS". Any exception
     * yields null instead of a message.
     */
    private fun buildResultMessage(currentSession: SessionValues, result: List<LivenessCheckResult>): String? {
        return try {
            val sdkMediaResult = currentSession.uploadedMedia.map { it.second }
            val quality = result.firstOrNull { it.type == "QUALITY" }?.resultCode
            val qualityResult = when (quality) {
                // Videos without a tag are skipped on SUCCESS, while the DECLINED and ERROR
                // branches add every video and print a missing tag as null.
                ResultCode.SUCCESS -> sdkMediaResult.filter { OzMediaResponse.Type.VIDEO == it.type }
                    .mapNotNull { it.tag?.value }
                    .fold("") { acc, tag -> "$acc $tag: SUCCESS \n" }
                ResultCode.DECLINED -> sdkMediaResult.filter { OzMediaResponse.Type.VIDEO == it.type }
                    .fold("") { acc, sdkMediaResult ->
                        acc + " " + sdkMediaResult.tag?.value + ": DECLINED \n "
                    }
                ResultCode.ERROR -> sdkMediaResult.filter { OzMediaResponse.Type.VIDEO == it.type }
                    .fold("") { acc, sdkMediaResult ->
                        acc + " " + sdkMediaResult.tag?.value + ": ERROR " +
                                (result.firstOrNull { it.type == "QUALITY" }?.errorDetails ?: "") + " \n"
                    }
                else -> ""
            }

            val biometryResult = result.firstOrNull { it.type == "BIOMETRY" }
            val biometry = if (biometryResult != null) {
                val errorDetails = biometryResult.errorDetails
                // Any code other than SUCCESS or DECLINED shows the server's error details, or
                // "ERROR" when there are none; the documents block below follows the same rule.
                val statusBiometryRes = when (biometryResult.resultCode) {
                    ResultCode.SUCCESS -> "SUCCESS"
                    ResultCode.DECLINED -> "DECLINED"
                    else -> errorDetails ?: "ERROR"
                }
                "biometry: $statusBiometryRes\n\n"
            } else {
                ""
            }

            val documentResult = result.firstOrNull { it.type == "DOCUMENTS" }
            val documents = if (documentResult != null) {
                val errorDetails = documentResult.errorDetails
                val statusDocumentsRes = when (documentResult.resultCode) {
                    ResultCode.SUCCESS -> "SUCCESS"
                    ResultCode.DECLINED -> "DECLINED"
                    else -> errorDetails ?: "ERROR"
                }
                "documents: $statusDocumentsRes\n\n"
            } else {
                ""
            }
            biometry + documents + qualityResult
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * NETWORK_ERROR and SERVER_ERROR share one text. returnFailure always passes a non-null
     * string, so even empty details add a trailing newline.
     */
    private fun buildErrorMessage(code: OzApiRequestErrors?, message: String?) = getString(
            when (code) {
                null -> R.string.unknown_error
                OzApiRequestErrors.NETWORK_ERROR -> R.string.oz_network_request_failed
                OzApiRequestErrors.NO_NETWORK -> R.string.oz_check_internet_connection
                OzApiRequestErrors.SERVER_ERROR -> R.string.oz_network_request_failed
                OzApiRequestErrors.UPLOAD_ERROR -> R.string.oz_network_upload_status_failed
                OzApiRequestErrors.ANALYSIS_ERROR -> R.string.network_video_analyses_status_failed
                else -> R.string.oz_network_request_failed
            }
    ) + (if (message == null) "" else "\n$message")

    /**
     * Uses the photo or video text of the given status; UPLOAD_STATUS_DONE is sent before uploaded
     * increments, so it shows the same n/count as the processing text.
     */
    private fun status(media: OzMediaResponse, currentSession: SessionValues, status: OzApiStatusMediaAnalyse) =
            getString(if (isVideo(media)) status.forVideo else status.forPhoto) + " ${currentSession.uploaded + 1}/${currentSession.count}"

    private fun getString(id: Int) = context!!.resources.getString(id)

    /**
     * Per-session state created by each uploadMediaAndAnalyze call and passed through the whole
     * chain, so progress, queue and folder id are not shared between sessions.
     */
    private class SessionValues(
            var folderID: String? = null,
            var statusListener: UploadAndAnalyzeStatusListener? = null,

            var uploaded: Int = 0,
            var count: Int = 0,

            val mediaToUpload: LinkedList<OzMediaResponse> = LinkedList(),

            val uploadedMedia: MutableList<Pair<String, OzMediaResponse>> = mutableListOf(),
            val files: MutableList<File> = mutableListOf()
    )
}
