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

private val gson = Gson()

/**
 * Enqueues the call asynchronously. The returned handle cancels it only while no callback has
 * finished, so a completed call is never cancelled.
 */
internal fun <T : Any> Call<T>.getResponse(listener: StatusListener<T>?): Cancelable {

    val url = request().url().toString()

    var done = false

    OzLoggerImpl.log("OzLivenessSDK", "request $url started")

    enqueue(object : Callback<T> {

        // Transport failures, where no HTTP response arrived at all, are reported as DEVICE
        // errors.
        override fun onFailure(call: Call<T>, t: Throwable) {
            done = true
            OzLoggerImpl.log("OzLivenessSDK", "request $url failed with error: ${t.message}")
            t.printStackTrace()
            listener?.onError(OzException(t.message, t, url = url, type = OzException.Type.DEVICE))
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            val result = response.body()
            if (result != null) {
                done = true
                OzLoggerImpl.log("OzLivenessSDK", "request $url success")
                listener?.onSuccess(result)
            } else {
                response.errorBody()?.let {
                    done = true
                    // string() consumes the error body, so it is read once and the text is reused
                    // for logging and parsing.
                    val str = it.string()
                    OzLoggerImpl.log("OzLivenessSDK", "request $url returned error: $str")
                    try {
                        // An empty body parses to null, so the field access below throws and ends
                        // in the FORMAT branch with the HTTP code.
                        val errorResponse = gson.fromJson<ErrorResponse>(
                            str,
                            ErrorResponse::class.java
                        )
                        listener?.onError(OzException(errorResponse.errorMessage ?: "Unknown error", null, errorResponse.errorCode, url, OzException.Type.API))
                    } catch (ex: Exception) {
                        // The error body is not a valid ErrorResponse
                        listener?.onError(OzException(str, null, response.code(), type = OzException.Type.FORMAT))
                    }
                }
            }

            // With neither a body nor an error body, the listener gets no callback at all. Only
            // the log records it.
            if (!done) {
                done = true
                OzLoggerImpl.log("OzLivenessSDK", "request $url returned nothing")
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
 * The fifth field is the fixed literal "3.4.2", not a value read from Info.
 */
internal fun Info.toPhoneInfo(): Payload.MetaData.PhoneInfo =
    Payload.MetaData.PhoneInfo(
        manufacturer,
        device,
        model,
        buildNumber,
        "3.4.2",
        versionAndroidSdk
    )
