/*
 * Gson model for one media record, mapping snake_case JSON keys to properties. Every property is
 * nullable, so a missing key leaves null; image and video URL fields sit side by side.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * metaData here is the top-level MetaData type, not Payload's nested class of the same name.
 */
@Suppress("unused")
data class Media(
    @SerializedName("time_created") val timeCreated: Int?,
    @SerializedName("time_updated") val timeUpdated: Int?,
    @SerializedName("meta_data") val metaData: MetaData?,
    @SerializedName("media_id") val mediaId: String?,
    @SerializedName("media_type") val mediaType: String?,
    @SerializedName("info") val info: Info?,
    @SerializedName("tags") val tags: List<String>?,
    @SerializedName("original_name") val originalName: String?,
    @SerializedName("video_id") val videoId: String?,
    @SerializedName("video_url") val videoUrl: String?,
    @SerializedName("preview_url") val previewUrl: String?,
    @SerializedName("image_id") val imageId: String?,
    @SerializedName("original_url") val originalUrl: String?,
    @SerializedName("thumb_url") val thumbUrl: String?
)
