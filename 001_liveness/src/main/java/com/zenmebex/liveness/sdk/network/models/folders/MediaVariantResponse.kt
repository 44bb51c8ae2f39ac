package com.zenmebex.liveness.sdk.network.models.folders

import com.google.gson.annotations.SerializedName

/**
 * One rendition of an uploaded media file; InfoResponse holds the thumbnail, the original and the
 * preview in this shape.
 */
data class MediaVariantResponse(
    @SerializedName("FPS")
    val FPS: Double?,
    val md5: String?,
    val size: Int?,
    val width: Int?,
    val height: Int?,
    val duration: Double?,
    @SerializedName("mime-type")
    val mimeType: String?
)

typealias ThumbResponse = MediaVariantResponse
typealias OriginalResponse = MediaVariantResponse
typealias PreviewResponse = MediaVariantResponse
