/*
 * Describes one media item within a folder. Every field is nullable, so callers must null-check
 * each one, and info nests the thumb, original and preview variants.
 */
package com.zenmebex.liveness.sdk.network.models.folders

data class MediaResponse(
    val time_created: Int?,
    val time_updated: Int?,
    val meta_data: MetaDataResponse?,
    val media_id: String?,
    val media_type: String?,
    val info: InfoResponse?,
    val tags: List<String>?,
    val original_name: String?,
    val video_id: String?,
    val video_url: String?,
    val preview_url: String?,
    val image_id: String?,
    val original_url: String?,
    val thumb_url: String?
)
