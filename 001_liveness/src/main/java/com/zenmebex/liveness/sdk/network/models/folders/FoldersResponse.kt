/*
 * Holds one folder record with its resolution fields. Only time_created and media are
 * non-nullable, and media is a mutable list of MediaResponse items; the other fields may be null.
 */
package com.zenmebex.liveness.sdk.network.models.folders

data class FoldersResponse(
    val time_created: Int,
    val time_updated: Int?,
    val meta_data: MetaDataResponse?,
    val folder_id: String?,
    val resolution_time: String?,
    val resolution_status: String?,
    val resolution_endpoint: String?,
    val resolution_state_hash: String?,
    val resolution_comment: String?,
    val resolution_suggest: String?,
    val is_archive: Boolean?,
    val media: ArrayList<MediaResponse>
)
