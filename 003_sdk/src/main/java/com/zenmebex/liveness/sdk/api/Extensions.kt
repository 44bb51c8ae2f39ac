/*
 * Sends a Retrofit call asynchronously and turns its outcome into a single StatusListener
 * callback: a response body goes to onSuccess, an error body becomes an API OzException when it
 * parses as ErrorResponse and a FORMAT one when it does not, an empty response is a FORMAT error,
 * and a transport failure is a DEVICE error. Each step is logged with the request URL. The
 * returned Cancelable shares a done flag with the callbacks, so cancel reaches the underlying call
 * only while no callback has run.
 */
package com.zenmebex.liveness.sdk.api

import com.google.gson.Gson
import com.zenmebex.liveness.sdk.api.model.ErrorResponse
import com.zenmebex.liveness.sdk.api.model.Payload
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.Info

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A single Gson instance is shared by all calls, used only to parse error bodies.
 */
private val gson = Gson()

fun <T> Call<T>.getResponse(listener: StatusListener<T>?): Cancelable {
	val url = request().url().toString()
	// Set by whichever callback runs first, so a cancel after completion neither logs nor cancels
	// the finished call.
	var done = false

	OzLoggerImpl.log("OzLivenessSDK", "request $url started")

	enqueue(object : Callback<T> {
		override fun onFailure(call: Call<T>, t: Throwable) {
			done = true
			OzLoggerImpl.log("OzLivenessSDK", "request $url failed with error: ${t.message}")
			t.printStackTrace()
			listener?.onError(OzException(t.message, t, request = url, type = OzException.Type.DEVICE))
		}

		override fun onResponse(call: Call<T>, response: Response<T>) {
			// Each branch falls through to the next one when there is no listener
			response.body()?.let { body ->
				done = true
				OzLoggerImpl.log("OzLivenessSDK", "request $url success")
				listener?.onSuccess(body)
			} ?: response.errorBody()?.let { responseErrorBody ->
				done = true
				// The error body is read once here and the text is reused for both the log and the
				// JSON parse.
				val errorBody = responseErrorBody.string()
				OzLoggerImpl.log("OzLivenessSDK", "request $url returned error: $errorBody")
				try {
					val error = gson.fromJson(errorBody, ErrorResponse::class.java)
					listener?.onError(
						OzException(
							message = error.errorMessage ?: "Unknown error",
							apiErrorCode = error.errorCode,
							request = url,
							type = OzException.Type.API
						)
					)
				} catch (e: Exception) {
					// Any parse exception lands here, and the raw body text and the HTTP status
					// become the error.
					listener?.onError(
						OzException(
							errorBody,
							apiErrorCode = response.code(),
							type = OzException.Type.FORMAT
						)
					)
				}
			} ?: run {
				done = true
				OzLoggerImpl.log("OzLivenessSDK", "request $url returned nothing")
				// A success without a body has nothing to hand to onSuccess, so it is a FORMAT error.
				listener?.onError(OzException("Empty response", apiErrorCode = response.code(), request = url, type = OzException.Type.FORMAT))
			}
		}
	})

	return object : Cancelable {
		override fun cancel() {
			if (!done) {
				OzLoggerImpl.log("OzLivenessSDK", "request $url cancelled")
				this@getResponse.cancel()
			}
		}
	}
}

/**
 * The arguments are positional, so their order must match the PhoneInfo constructor.
 */
internal fun Info.toPhoneInfo() = Payload.MetaData.PhoneInfo(
	manufacturer, device, model, buildNumber, versionLivenessSdk, versionAndroidSdk
)
