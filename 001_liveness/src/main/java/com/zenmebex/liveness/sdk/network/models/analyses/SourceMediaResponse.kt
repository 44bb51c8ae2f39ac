/*
 * An immutable holder for a source media record that nests an InfoResponse from the folders models
 * package among nullable Int and String fields.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

import com.zenmebex.liveness.sdk.network.models.folders.InfoResponse

/**
 * Its time fields are Int here but Double in ResultsDataResponse.
 */
data class SourceMediaResponse (
    val time_created: Int?,
    val time_updated: Int?,
    val media_id: String?,
    val media_type: String?,
    val info: InfoResponse?,
    val original_name: String?,
    val image_id: String?,
    val original_url: String?,
    val thumb_url: String?
)
