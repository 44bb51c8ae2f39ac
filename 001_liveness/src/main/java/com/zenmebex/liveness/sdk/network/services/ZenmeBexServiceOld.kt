/*
 * Wraps the liveness REST API in fire-and-forget calls. Each public method launches a coroutine in
 * GlobalScope, gets an API client from IZenmeBexAPI.Factory for the current baseUrl, sends one
 * request and returns the Job. Every request except auth carries the token. Each Retrofit Response
 * is handed, together with the caller's callbacks, to a new BaseService. Exceptions thrown inside
 * the try go straight to onError from the catch block. The upload methods build a multipart file
 * part plus a hand-built JSON metadata part. Their media:tags entry is keyed by the same string as
 * the file part's name.
 */
package com.zenmebex.liveness.sdk.network.services

import android.util.Log

import com.zenmebex.liveness.sdk.network.interfaces.IZenmeBexAPI
import com.zenmebex.liveness.sdk.network.models.analyses.AddAnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse
import com.zenmebex.liveness.sdk.network.models.auth.AuthRequest
import com.zenmebex.liveness.sdk.network.models.auth.AuthResponse
import com.zenmebex.liveness.sdk.network.models.auth.CredentialsRequest
import com.zenmebex.liveness.sdk.network.models.folders.FoldersResponse
import com.zenmebex.liveness.sdk.network.models.folders.MediaResponse
import com.zenmebex.liveness.sdk.network.models.media.Tags
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk.utility.managers.PhoneInfoManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

/**
 * Keeps no state of its own: baseUrl and token are re-read from OzLivenessSDK on every call.
 * onError calls from the catch blocks run on the coroutine's background thread, not on the main
 * thread.
 */
@Deprecated("")
class ZenmeBexServiceOld {

    // Falls back to the default server when no server URL is configured
    private val baseUrl get() = OzLivenessSDK.serverURL?.takeIf { it != "" } ?: "https://api.service.example/"

    /**
     * Read inside each try block, so a missing token throws there and goes to that method's catch.
     * Methods with an onError report the message; deleteFolder only prints it.
     */
    private val token: String get() = OzLivenessSDK.ozToken
        ?: throw NullPointerException("Token is missing. Token is required to interact with OZ API. Put token into OzLivenessSDK.ozToken")

    /**
     * Queues a "quality" analysis on a folder. With the default empty media_id, the media list in
     * the request is null. Otherwise the list holds just that id; for example, "m1" gives ["m1"].
     */
    fun addFolderAnalyses(
        folder_id: String, media_id: String = "",
        onSuccess: ((List<AnalysesResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val analyses = if (media_id == "") AddAnalysesRequest(listOf(AnalysesRequest(
                "quality",
                null,
                null
            ))) else AddAnalysesRequest(listOf(AnalysesRequest(
                    "quality",
                    null,
                    arrayListOf(media_id)
                )))
            // The returned Response, not its body, goes to checkListResponse, which decides
            // between onSuccess and onError.
            IZenmeBexAPI.Factory.create(baseUrl).addFolderAnalyses(token, folder_id, analyses).let {
                BaseService().checkListResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            // Exceptions here, such as a missing token or a network failure, reach onError with
            // a null code.
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Sends the caller's analyses unchanged. Exceptions reach onError, as in the overload above.
     */
    fun addFolderAnalyses(
        folder_id: String,
        analyses: AddAnalysesRequest,
        onSuccess: ((List<AnalysesResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            IZenmeBexAPI.Factory.create(baseUrl).addFolderAnalyses(token, folder_id, analyses).let {
                BaseService().checkListResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * No dispatcher is passed to launch here, so this coroutine runs on Dispatchers.Default rather
     * than on Dispatchers.IO like most of the other methods.
     */
    fun listFolderAnalyses(
        folder_id: String,
        onSuccess: ((List<AnalysesResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch {
        try {
            IZenmeBexAPI.Factory.create(baseUrl).listFolderAnalyses(token, folder_id).let {
                BaseService().checkListResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * onSuccess is typed to take the whole Retrofit Response, so headers and status stay available
     * to the caller. This is unlike the list methods, which take parsed lists.
     */
    fun listAnalyseId(
        analyse_id: String,
        onSuccess: ((Response<AnalysesResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch {
        try {
            // Uses checkResponse rather than checkListResponse because this endpoint returns a
            // single AnalysesResponse.
            IZenmeBexAPI.Factory.create(baseUrl).listAnalyseId(token, analyse_id).let {
                BaseService().checkResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Takes no callbacks and discards whatever the API call returns, so the returned Job is the
     * only sign that the call finished.
     */
    fun deleteFolder(folder_id: String) = GlobalScope.launch(Dispatchers.IO) {
        try {
            IZenmeBexAPI.Factory.create(baseUrl).deleteFolder(token, folder_id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun uploadVideo(
        video: File,
        tag: NetworkMediaTags,
        onSuccess: ((Response<FoldersResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            Log.d("OzLivenessSDK", "URL: $baseUrl")
            // The part name is "video_" followed by the current epoch milliseconds. The metadata
            // below uses the same string as its media:tags key. The file name sent is the File's
            // own name.
            val videoName = "video_" + System.currentTimeMillis()
            // readBytes loads the whole file into memory before the request is built.
            val videoFile = MultipartBody.Part.createFormData(
                videoName,
                video.name,
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    video.readBytes()
                )
            )
            // Phone details are spliced into the JSON text by string concatenation. The video gets
            // three tags: video_selfie, the tag's value and orientation_portrait.
            val meta: RequestBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "{\"folder:meta_data\": {\"phone_info\": " +
                        "{\"manufacturer\": \"" + PhoneInfoManager.manufacturer + "\", " +
                        "\"device\": \"" + PhoneInfoManager.device + "\", " +
                        "\"model\": \"" + PhoneInfoManager.model + "\", " +
                        "\"build_number\": \"" + PhoneInfoManager.buildNumber + "\", " +
                        "\"version_sdk\": \"" + PhoneInfoManager.versionSdk + "\"}}, " +
                        "\"media:tags\": { " +
                        "\"$videoName\": [\"video_selfie\", \"${tag.value}\", \"orientation_portrait\"] }}"
            )
            // The Response is passed to checkResponse, so onSuccess receives it whole, as typed by
            // FoldersResponse.
            IZenmeBexAPI.Factory.create(baseUrl).uploadVideo(token, videoFile, meta)
                .let {
                    BaseService().checkResponse(it, onSuccess, onError)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Works like uploadVideo, but the caller supplies the bytes and both names. mediaName serves
     * as the part name and also as the metadata key.
     */
    fun uploadMedia(
        isVideo: Boolean, mediaData: ByteArray, mediaName: String, mediaFileName: String,
        tag: NetworkMediaTags,
        onSuccess: ((Response<FoldersResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            Log.d(this::class.java.simpleName, "URL: $baseUrl")
            val mediaFile = MultipartBody.Part.createFormData(
                mediaName,
                mediaFileName,
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    mediaData
                )
            )
            // The if expression is the last operand of the concatenation. With isVideo false and
            // mediaName "photo", the text ends with "photo": ["<tag value>"] }}. With isVideo
            // true, video_selfie and orientation_portrait are added around the tag value.
            val meta: RequestBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "{\"folder:meta_data\": {\"phone_info\": " +
                        "{\"manufacturer\": \"" + PhoneInfoManager.manufacturer + "\", " +
                        "\"device\": \"" + PhoneInfoManager.device + "\", " +
                        "\"model\": \"" + PhoneInfoManager.model + "\", " +
                        "\"build_number\": \"" + PhoneInfoManager.buildNumber + "\", " +
                        "\"version_sdk\": \"" + PhoneInfoManager.versionSdk + "\"}}, " +
                        "\"media:tags\": { " +
                        if (isVideo) "\"$mediaName\": [\"video_selfie\", \"${tag.value}\", \"orientation_portrait\"] }}"
                        else "\"$mediaName\": [\"${tag.value}\"] }}"
            )
            IZenmeBexAPI.Factory.create(baseUrl).uploadMedia(token, mediaFile, meta)
                .let {
                    BaseService().checkResponse(it, onSuccess, onError)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Adds a video to an existing folder. Unlike uploadVideo, it sends no metadata part, and it
     * passes the list reply to checkListResponse.
     */
    fun uploadVideoWithFolderId(
        video: File, folder_id: String,
        tag: NetworkMediaTags,
        onSuccess: ((List<MediaResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            // Names the part the same way uploadVideo does, from the current time in milliseconds.
            val videoName = "video_" + System.currentTimeMillis()
            val videoFile = MultipartBody.Part.createFormData(
                videoName,
                video.name,
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    video.readBytes()
                )
            )
            IZenmeBexAPI.Factory.create(baseUrl).uploadVideoWithFolderId(token, folder_id, videoFile).let {
                BaseService().checkListResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Combines uploadMedia's metadata, including the isVideo tag choice, with an existing
     * folder_id. The list reply goes to checkListResponse.
     */
    fun uploadMediaWithFolderId(
        isVideo: Boolean, mediaData: ByteArray, mediaName: String, mediaFileName: String,
        folder_id: String,
        tag: NetworkMediaTags,
        onSuccess: ((List<MediaResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val mediaFile = MultipartBody.Part.createFormData(
                mediaName,
                mediaFileName,
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    mediaData
                )
            )
            val meta: RequestBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "{\"folder:meta_data\": {\"phone_info\": " +
                        "{\"manufacturer\": \"" + PhoneInfoManager.manufacturer + "\", " +
                        "\"device\": \"" + PhoneInfoManager.device + "\", " +
                        "\"model\": \"" + PhoneInfoManager.model + "\", " +
                        "\"build_number\": \"" + PhoneInfoManager.buildNumber + "\", " +
                        "\"version_sdk\": \"" + PhoneInfoManager.versionSdk + "\"}}, " +
                        "\"media:tags\": { " +
                        if (isVideo) "\"$mediaName\": [\"video_selfie\", \"${tag.value}\", \"orientation_portrait\"] }}"
                        else "\"$mediaName\": [\"${tag.value}\"] }}"
            )
            // folder_id goes into the request alongside the file part and the metadata part, so
            // the media is added to that folder.
            IZenmeBexAPI.Factory.create(baseUrl).uploadMediaWithFolderId(token, folder_id, mediaFile, meta).let {
                BaseService().checkListResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Sends a fixed three-tag list for the media: video_selfie, the tag's value and
     * orientation_portrait. This matches the video tagging used by the upload methods.
     */
    fun updateMedia(
        media_id: String,
        tag: NetworkMediaTags,
        onSuccess: ((Response<MediaResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            // The Tags list is built in this order, so the tag's value always sits in the middle
            // position.
            IZenmeBexAPI.Factory.create(baseUrl).updateMedia(token, media_id, Tags(listOf("video_selfie", tag.value, "orientation_portrait"))).let {
                BaseService().checkResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Sends the email and password wrapped in CredentialsRequest and AuthRequest. It never reads
     * token, so it can run before OzLivenessSDK.ozToken is set.
     */
    fun auth(
        email: String, password: String,
        onSuccess: ((Response<AuthResponse>) -> Unit)?,
        onError: ((String?, Int?) -> Unit)?
    ) = GlobalScope.launch(Dispatchers.IO) {
        try {
            IZenmeBexAPI.Factory.create(baseUrl).auth(AuthRequest(CredentialsRequest(email, password))).let {
                BaseService().checkResponse(it, onSuccess, onError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Unlike every other method here, a thrown exception reports -1 as the code instead of
            // null.
            onError?.invoke(e.message, -1)
        }
    }
}
