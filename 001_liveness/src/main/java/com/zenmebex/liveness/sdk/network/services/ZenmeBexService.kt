/*
 * Wraps the liveness backend's REST calls so callers get callbacks instead of Retrofit responses.
 * Each public method starts its own coroutine in GlobalScope and returns its Job. Inside, it
 * builds a fresh API client from baseURL, passes the fixed token as the first argument, and sends
 * the raw response to a new BaseService for the success or error callback. Callbacks therefore run
 * on a background thread, so UI code must switch threads itself. The only state is the two
 * constructor values, so calls need no order and may overlap.
 */
package com.zenmebex.liveness.sdk.network.services

import android.util.Log
import com.zenmebex.liveness.sdk.network.interfaces.IZenmeBexAPI
import com.zenmebex.liveness.sdk.network.models.analyses.AddAnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AddFolderResponse
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse
import com.zenmebex.liveness.sdk.network.models.auth.AuthRequest
import com.zenmebex.liveness.sdk.network.models.auth.AuthResponse
import com.zenmebex.liveness.sdk.network.models.auth.CredentialsRequest
import com.zenmebex.liveness.sdk.network.models.folders.FoldersResponse
import com.zenmebex.liveness.sdk.network.models.folders.MediaResponse
import com.zenmebex.liveness.sdk.network.models.media.Tags
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk.utility.managers.PhoneInfoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Holds the backend root URL and the auth token for its lifetime; every method except auth sends
 * this token, and auth needs neither it nor a prior call.
 */
class ZenmeBexService(private val baseURL: String, private val token: String) {

    /**
     * media_id comes before the callbacks and has a default, so a caller who leaves it out must
     * pass the callbacks by name. The result is the launched Job; cancelling it stops only the
     * work still to come inside this coroutine.
     */
    fun addFolderAnalyses(folder_id: String, media_id: String = "", onSuccess: ((response: List<AnalysesResponse>) -> Unit)?, onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            // An empty media_id asks for a "quality" analysis with a null media list; any other id
            // narrows it to that single media, e.g. "m1" gives AnalysesRequest("quality", null,
            // ["m1"]).
            val listAnalyses: AddAnalysesRequest = if (media_id == "") {
                AddAnalysesRequest(listOf(AnalysesRequest("quality", null, null)))
            } else {
                AddAnalysesRequest(listOf(AnalysesRequest("quality", null, arrayListOf(media_id))))
            }
            val response = IZenmeBexAPI.create(baseURL).addFolderAnalyses(token, folder_id, listAnalyses)
            // A list of analyses is expected back, so the list-checking helper is used rather than
            // checkResponse.
            BaseService().checkListResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            // Any exception from building the client, the network call or the helper ends up here.
            // onError gets the exception message, which may be null, and a null code, so callers
            // can tell local failures from server replies that carry a code.
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * Sends the caller's AddAnalysesRequest as given, for analyses other than the single quality
     * request built by the overload above.
     */
    fun addFolderAnalyses(folder_id: String, analyses: AddAnalysesRequest, onSuccess: ((response: List<AnalysesResponse>) -> Unit)?, onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val response = IZenmeBexAPI.create(baseURL).addFolderAnalyses(token, folder_id, analyses)
            BaseService().checkListResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * Unlike most methods here, this one launches without Dispatchers.IO, so the call and its
     * callbacks run on the coroutine default dispatcher.
     */
    fun listFolderAnalyses(folder_id: String, onSuccess: ((response: List<AnalysesResponse>) -> Unit)?, onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch {
        try {
            val response = IZenmeBexAPI.create(baseURL).listFolderAnalyses(token, folder_id)
            BaseService().checkListResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * Also runs on the default dispatcher. onSuccess gets the whole Retrofit Response rather than
     * an unwrapped body.
     */
    fun listAnalyseId(analyse_id: String, onSuccess: ((response: Response<AnalysesResponse>) -> Unit)?, onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch {
        try {
            val response = IZenmeBexAPI.create(baseURL).listAnalyseId(token, analyse_id)
            BaseService().checkResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    fun addFolder(onSuccess: ((response: Response<AddFolderResponse>) -> Unit)?, onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            // The folder metadata is a JSON string built by hand, with the PhoneInfoManager values
            // written straight in between quotes. With made-up device values it reads
            // {"folder:meta_data": {"phone_info": {"manufacturer": "M", ..., "version_sdk":
            // "30"}}}.
            val infoJSONString = "{\"folder:meta_data\": {" +
                "\"phone_info\": " +
                "{\"manufacturer\": \"${PhoneInfoManager.manufacturer}\", " +
                "\"device\": \"${PhoneInfoManager.device}\", " +
                "\"model\": \"${PhoneInfoManager.model}\", " +
                "\"build_number\": \"${PhoneInfoManager.buildNumber}\", " +
                "\"version_sdk\": \"${PhoneInfoManager.versionSdk}\"}" +
                "}}"
            // The JSON goes as a request body typed multipart/form-data, which is the type the
            // addFolder endpoint is given here.
            val response = IZenmeBexAPI.create(baseURL).addFolder(token, RequestBody.create(MediaType.parse("multipart/form-data"), infoJSONString))
            BaseService().checkResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * Fire-and-forget: there are no callbacks, the response is dropped and failures are only
     * printed. Callers cannot learn whether the folder was deleted except by checking the Job for
     * completion.
     */
    fun deleteFolder(folder_id: String) = GlobalScope.launch(Dispatchers.IO) {
        try {
            IZenmeBexAPI.create(baseURL).deleteFolder(token, folder_id)
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    fun uploadPersonalizationVideo(mediaData: ByteArray,
                                   mediaName: String,
                                   mediaFileName: String,
                                   tag: NetworkMediaTags,
                                   onSuccess: ((response: Response<FoldersResponse>) -> Unit)?,
                                   onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            // Logs only the base URL; the token and the media bytes are not logged.
            Log.d("OzLivenessSDK", "URL: $baseURL")
            // The form part is named mediaName, and the same name keys the media:tags entry below,
            // so the server can match the tags to this file.
            val reqBody = MultipartBody.Part.createFormData(mediaName, mediaFileName, RequestBody.create(MediaType.parse("multipart/form-data"), mediaData))
            // Differs from uploadMedia only by the leading "type":"etalon" field; the tags always
            // take the video form, with tag.value between video_selfie and orientation_portrait.
            val infoRequestBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "{\"type\":\"etalon\",\"folder:meta_data\": {" +
                    "\"phone_info\": " +
                    "{\"manufacturer\": \"${PhoneInfoManager.manufacturer}\", " +
                    "\"device\": \"${PhoneInfoManager.device}\", " +
                    "\"model\": \"${PhoneInfoManager.model}\", " +
                    "\"build_number\": \"${PhoneInfoManager.buildNumber}\", " +
                    "\"version_sdk\": \"${PhoneInfoManager.versionSdk}\"}" +
                    "}, " +
                    "\"media:tags\": { \"${mediaName}\": [\"video_selfie\", \"${tag.value}\", \"orientation_portrait\"] }}"
            )
            // No folder id is sent. The response is a single FoldersResponse, checked with
            // checkResponse.
            val response = IZenmeBexAPI.create(baseURL).uploadMedia(token, reqBody, infoRequestBody)
            BaseService().checkResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * isVideo decides only the tag list in the metadata; the bytes are sent the same way in both
     * cases.
     */
    fun uploadMedia(isVideo: Boolean,
                    mediaData: ByteArray,
                    mediaName: String,
                    mediaFileName: String,
                    tag: NetworkMediaTags,
                    onSuccess: ((response: Response<FoldersResponse>) -> Unit)?,
                    onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            Log.d("OzLivenessSDK", "URL: $baseURL")
            val reqBody = MultipartBody.Part.createFormData(mediaName, mediaFileName, RequestBody.create(MediaType.parse("multipart/form-data"), mediaData))
            val infoRequestBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "{\"folder:meta_data\": {" +
                    "\"phone_info\": " +
                    "{\"manufacturer\": \"${PhoneInfoManager.manufacturer}\", " +
                    "\"device\": \"${PhoneInfoManager.device}\", " +
                    "\"model\": \"${PhoneInfoManager.model}\", " +
                    "\"build_number\": \"${PhoneInfoManager.buildNumber}\", " +
                    "\"version_sdk\": \"${PhoneInfoManager.versionSdk}\"}" +
                    "}, " +
                    "\"media:tags\": { " + when (isVideo) {
                    // Each when branch closes both the media:tags object and the outer object with
                    // "}}", so the JSON ends here. For mediaName "v1" and isVideo true the tags
                    // read "v1": ["video_selfie", <tag.value>, "orientation_portrait"].
                    true -> "\"$mediaName\": [\"video_selfie\", \"${tag.value}\", \"orientation_portrait\"] }}"
                    // Photos and other non-video media carry only the tag's own value, e.g. "p1":
                    // [<tag.value>].
                    false -> "\"$mediaName\": [\"${tag.value}\"] }}"
                }
            )
            val response = IZenmeBexAPI.create(baseURL).uploadMedia(token, reqBody, infoRequestBody)
            BaseService().checkResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * Same body as uploadMedia, but posted into an existing folder_id. The server returns a list
     * of MediaResponse, so the list-checking helper is used.
     */
    fun uploadMediaWithFolderId(isVideo: Boolean,
                                mediaData: ByteArray,
                                mediaName: String,
                                mediaFileName: String,
                                folder_id: String,
                                tag: NetworkMediaTags,
                                onSuccess: ((response: List<MediaResponse>) -> Unit)?,
                                onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val reqBody = MultipartBody.Part.createFormData(mediaName, mediaFileName, RequestBody.create(MediaType.parse("multipart/form-data"), mediaData))
            val infoRequestBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "{\"folder:meta_data\": {" +
                    "\"phone_info\": " +
                    "{\"manufacturer\": \"${PhoneInfoManager.manufacturer}\", " +
                    "\"device\": \"${PhoneInfoManager.device}\", " +
                    "\"model\": \"${PhoneInfoManager.model}\", " +
                    "\"build_number\": \"${PhoneInfoManager.buildNumber}\", " +
                    "\"version_sdk\": \"${PhoneInfoManager.versionSdk}\"}" +
                    "}, " +
                    "\"media:tags\": { " + when (isVideo) {
                    true -> "\"$mediaName\": [\"video_selfie\", \"${tag.value}\", \"orientation_portrait\"] }}"
                    false -> "\"$mediaName\": [\"${tag.value}\"] }}"
                }
            )
            val response = IZenmeBexAPI.create(baseURL).uploadMediaWithFolderId(token, folder_id, reqBody, infoRequestBody)
            BaseService().checkListResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    fun updateMedia(media_id: String,
                    tag: NetworkMediaTags,
                    onSuccess: ((response: Response<MediaResponse>) -> Unit)?,
                    onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {

        try {
            // Always sends the three video tags around tag.value, whatever kind of media media_id
            // refers to.
            val response = IZenmeBexAPI.create(baseURL).updateMedia(token, media_id, Tags(listOf("video_selfie", tag.value, "orientation_portrait")))
            BaseService().checkResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            onError?.invoke(exc.message, null)
        }
    }

    /**
     * The only call made without the token; the credentials are sent wrapped as
     * AuthRequest(CredentialsRequest(email, password)).
     */
    fun auth(email: String,
             password: String,
             onSuccess: ((response: Response<AuthResponse>) -> Unit)?,
             onError: ((errorMessage: String?, code: Int?) -> Unit)?) = GlobalScope.launch(Dispatchers.IO) {

        try {
            val response = IZenmeBexAPI.create(baseURL).auth(AuthRequest(CredentialsRequest(email, password)))
            BaseService().checkResponse(response, onSuccess, onError)
        } catch (exc: Exception) {
            exc.printStackTrace()
            // Here a thrown exception is reported with code -1 rather than null, so an auth error
            // callback always gets a non-null code from this path.
            onError?.invoke(exc.message, -1)
        }
    }
}
