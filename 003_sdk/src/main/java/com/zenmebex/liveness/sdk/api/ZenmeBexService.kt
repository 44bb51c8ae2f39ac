/*
 * Client for a liveness backend in which each public method builds one request through
 * ZenmeBexAPI.create(baseURL) and hands it to getResponse, returning its Cancelable. All methods
 * except auth need the mutable token field, which is set by the constructor or by a successful
 * auth, so a service built with a null token must call auth first. If a step fails before the
 * request is queued, such as a missing token or a build error, the method reports it to the
 * listener at once and returns null. Uploads send the file as one multipart part and a JSON
 * Payload with phone metadata and media tags as another.
 */
package com.zenmebex.liveness.sdk.api

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.zenmebex.liveness.sdk.api.model.AddFolderResponse
import com.zenmebex.liveness.sdk.api.model.AnalysesRequest
import com.zenmebex.liveness.sdk.api.model.AnalysesResponse
import com.zenmebex.liveness.sdk.api.model.AuthRequest
import com.zenmebex.liveness.sdk.api.model.AuthResponse
import com.zenmebex.liveness.sdk.api.model.FoldersResponse
import com.zenmebex.liveness.sdk.api.model.Media
import com.zenmebex.liveness.sdk.api.model.Payload
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.exceptions.OzException
import com.zenmebex.liveness.sdk.core.exceptions.TokenException
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.system.Info

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ZenmeBexService(context: Context, private val baseURL: String, private var token: String?) {

	/**
	 * The application context, not the given one, goes to the SDK-wide holder, so an Activity
	 * passed in is not retained there.
	 */
	init {
		OzLivenessSDK.setContext(context.applicationContext)
	}

	/**
	 * Serializes each Payload into the JSON text part of a multipart request.
	 */
	private val gson = Gson()
	
	fun addFolderAnalyzes(
		folderId: String,
		analyses: AnalysesRequest,
		listener: StatusListener<List<AnalysesResponse>>?,
	): Cancelable? {
		// A null token throws TokenException, which the catch below reports through onError, and
		// the method returns null, so the caller has nothing to cancel. Failures after queuing
		// arrive later through getResponse.
		return try {
			if (token == null) throw TokenException()
			ZenmeBexAPI.create(baseURL).addFolderAnalyzes(token!!, folderId, analyses).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}

    fun getAnalyzesForFolder(
        folderId: String,
        listener: StatusListener<List<AnalysesResponse>>?,
    ): Cancelable? {
		return try {
			if (token == null) throw TokenException()
			ZenmeBexAPI.create(baseURL).getAnalyzesForFolder(token!!, folderId).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}

	fun getAnalysis(
        analyseId: String,
        listener: StatusListener<AnalysesResponse>?,
    ): Cancelable? {
		return try {
			if (token == null) throw TokenException()
			ZenmeBexAPI.create(baseURL).getAnalysis(token!!, analyseId).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}

    /**
     * Creates a folder by sending only the metadata payload, with no media part.
     */
    fun addFolder(
        listener: StatusListener<AddFolderResponse>?,
    ): Cancelable? {
		return try {
			if (token == null) throw TokenException()
			val payload = Payload(
				metaData = Payload.MetaData(phoneInfo = Info.toPhoneInfo())
			)
			val requestMediaBody: RequestBody =
				RequestBody.create(MediaType.parse("multipart/form-data"), gson.toJson(payload))
			ZenmeBexAPI.create(baseURL).addFolder(token!!, requestMediaBody).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}

	/**
	 * There is no listener, so the outcome is only logged by getResponse, and errors raised before
	 * queuing are only printed.
	 */
	fun deleteFolder(
		folderId: String,
	): Cancelable? {
    	return try {
			if (token == null) throw TokenException()
			ZenmeBexAPI.create(baseURL).deleteFolder(token!!, folderId).getResponse(null)
		} catch (e: Exception) {
			e.printStackTrace()
			null
    	}
	}

    /**
     * Behaves like uploadMediaToNewFolder with isVideo true, but the payload also carries type
     * "etalon".
     */
    fun uploadPersonalizationVideo(
        mediaData: ByteArray,
        mediaName: String,
        mediaFileName: String,
        tag: OzMediaTag,
        listener: StatusListener<FoldersResponse>?,
    ): Cancelable? {
		return try {
			if (token == null) throw TokenException()
			Log.d("OzLivenessSDK", "URL: $baseURL")
			val requestFile: RequestBody =
				RequestBody.create(
					MediaType.parse("multipart/form-data"), mediaData
				)
			// The part name is mediaName and the file name is mediaFileName. The payload tags
			// below use the same mediaName key.
			val body =
				MultipartBody.Part.createFormData(mediaName, mediaFileName, requestFile)

			val payload = Payload(
				type = "etalon",
				metaData = Payload.MetaData(phoneInfo = Info.toPhoneInfo()),
				mediaTags = mapOf(mediaName to listOf("video_selfie", tag.value, "orientation_portrait"))
			)
			val requestMediaBody: RequestBody =
				RequestBody.create(MediaType.parse("multipart/form-data"), gson.toJson(payload))
			ZenmeBexAPI.create(baseURL).uploadMediaToNewFolder(token!!, body, requestMediaBody).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}

	fun uploadMediaToNewFolder(
        isVideo: Boolean,
        mediaData: ByteArray,
        mediaName: String,
        mediaFileName: String,
        tag: OzMediaTag,
		listener: StatusListener<FoldersResponse>?,
    ): Cancelable? {
		return try {
			if (token == null) throw TokenException()
			Log.d("OzLivenessSDK", "URL: $baseURL")
			val requestFile: RequestBody =
				RequestBody.create(
					MediaType.parse("multipart/form-data"), mediaData
				)
			val body =
				MultipartBody.Part.createFormData(mediaName, mediaFileName, requestFile)

			// mediaTags is keyed by mediaName, the same name as the form part, which ties
			// the tags to the uploaded file.
			val payload = Payload(
				metaData = Payload.MetaData(phoneInfo = Info.toPhoneInfo()),
				mediaTags = mapOf(
					mediaName to when (isVideo) {
						// A video gets three tags with the caller's tag in the middle, so a tag
						// value X gives ["video_selfie", X, "orientation_portrait"], while a photo
						// gets only [X].
						true -> listOf("video_selfie", tag.value, "orientation_portrait")
						false -> listOf(tag.value)
					}
				)
			)
			val requestMediaBody: RequestBody =
				RequestBody.create(MediaType.parse("multipart/form-data"), gson.toJson(payload))
			ZenmeBexAPI.create(baseURL).uploadMediaToNewFolder(token!!, body, requestMediaBody).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}

	/**
	 * The same upload as uploadMediaToNewFolder, but it adds the media to the existing folder
	 * given by folderId and reports the resulting Media list.
	 */
	fun uploadMediaToFolderWithSpecificId(
        isVideo: Boolean,
        mediaData: ByteArray,
        mediaName: String,
        mediaFileName: String,
        folderId: String,
        tag: OzMediaTag,
        listener: StatusListener<List<Media>>?,
    ): Cancelable? {
		return try {
			if (token == null) throw TokenException()
			val requestFile: RequestBody =
				RequestBody.create(
					MediaType.parse("multipart/form-data"), mediaData
				)
			val body =
				MultipartBody.Part.createFormData(mediaName, mediaFileName, requestFile)
			val payload = Payload(
				metaData = Payload.MetaData(phoneInfo = Info.toPhoneInfo()),
				mediaTags = mapOf(
					mediaName to when (isVideo) {
						true -> listOf("video_selfie", tag.value, "orientation_portrait")
						false -> listOf(tag.value)
					}
				)
			)
			val requestMediaBody: RequestBody =
				RequestBody.create(MediaType.parse("multipart/form-data"), gson.toJson(payload))
			ZenmeBexAPI.create(baseURL).uploadMediaToFolderWithSpecificId(token!!, folderId, body, requestMediaBody).getResponse(listener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
		}
	}
    /**
     * Needs no token. The wrapped listener stores the received access token in the shared field
     * before the caller hears of success, so other methods can run right after onSuccess.
     */
    fun auth(
        email: String,
        password: String,
        listener: StatusListener<AuthResponse>?,
    ): Cancelable? {
		return try {
			val call = ZenmeBexAPI.create(baseURL).auth(AuthRequest(AuthRequest.Credentials(email, password)))
			val wrappedListener = object : StatusListener<AuthResponse> {
				override fun onSuccess(result: AuthResponse) {
					// The field is overwritten even when accessToken is null, which clears any
					// earlier token, so later calls fail with TokenException until an auth
					// succeeds.
					token = result.accessToken
					if (token == null) {
						listener?.onError(OzException("No token received"))
					} else {
						listener?.onSuccess(result)
					}
				}

				// Network, API and format errors from getResponse pass to the caller unchanged,
				// and the token field is left as it was.
				override fun onError(error: OzException) {
					listener?.onError(error)
				}
			}
			call.getResponse(wrappedListener)
		} catch (e: Exception) {
			e.printStackTrace()
			listener?.onError(OzException(e))
			null
    	}
	}
}
