/*
 * Gson reads error_code, error_message and error_details from an error reply; each may be null.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("error_message") val errorMessage: String?,
    @SerializedName("error_details") val errorDetails: String?
)
