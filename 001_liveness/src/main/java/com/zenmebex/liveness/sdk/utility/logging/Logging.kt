/*
 * Writes a fixed-format block of debug lines under the tag API for one Retrofit response: the
 * method and URL taken from a string array, then the response headers, status code and message.
 */
package com.zenmebex.liveness.sdk.utility.logging

import android.util.Log
import retrofit2.Response

@Suppress("UNUSED")
@Deprecated("")
internal class Logging {

    /**
     * call must hold at least two elements, the method at index 0 and the URL at index 1, or the
     * indexing throws.
     */
    fun <T> loggingRequests(call: Array<String>, response: Response<T>) {
        Log.d("API", "--------------------//---------------START_REQUEST_INFO---------------//--------------------")
        Log.d("API", "-----//-----Method:::" + call[0])
        Log.d("API", "-----//-----URL:::" + call[1])
        Log.d("API", "REQUEST----------//--------------------//----------")
        Log.d("API", "RESPONSE----------//--------------------//----------")
        Log.d("API", "-----//-----Response header - " + response.headers())
        Log.d("API", "-----//-----Response code - " + response.code())
        Log.d("API", "-----//-----Response message - " + response.message())
        Log.d("API", "--------------------//---------------END_REQUEST_INFO---------------//--------------------")
    }
}
