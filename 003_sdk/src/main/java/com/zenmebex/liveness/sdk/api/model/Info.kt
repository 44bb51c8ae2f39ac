/*
 * Holds media details read from JSON through Gson annotations: an Info groups three optional
 * renditions, and each rendition carries frame rate, checksum, byte size, dimensions, duration and
 * MIME type.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * Any rendition is null when its key is absent or null in the JSON.
 */
data class Info(
    val thumb: ThumbResponse?,
    val original: OriginalResponse?,
    val preview: PreviewResponse?
) {
    /**
     * The three nested types share one field set, but they stay separate types. SerializedName
     * fixes the JSON keys "FPS" and "mime-type", and every other field uses its property name as
     * its key.
     */
    data class ThumbResponse(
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

    data class PreviewResponse(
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

    /**
     * Unlike the other two renditions, this one declares md5 as non-nullable.
     */
    data class OriginalResponse(
        @SerializedName("FPS")
        val FPS: Double?,
        val md5: String,
        val size: Int?,
        val width: Int?,
        val height: Int?,
        val duration: Double?,
        @SerializedName("mime-type")
        val mimeType: String?
    )
}
