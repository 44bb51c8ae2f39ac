/*
 * Holds one folder record read from JSON, where each @SerializedName annotation binds a property
 * to its snake_case JSON key.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Only timeCreated and media are declared non-null, and all other properties are nullable. Media
 * entries are kept in a java.util.ArrayList rather than a Kotlin List.
 */
data class FoldersResponse(
    @SerializedName("time_created")
    val timeCreated: Int,
    @SerializedName("time_updated")
    val timeUpdated: Int?,
    @SerializedName("meta_data")
    val metaData: MetaData?,
    @SerializedName("folder_id")
    val folderId: String?,
    @SerializedName("resolution_time")
    val resolutionTime: String?,
    @SerializedName("resolution_status")
    val resolutionStatus: String?,
    @SerializedName("resolution_endpoint")
    val resolutionEndpoint: String?,
    @SerializedName("resolution_state_hash")
    val resolutionStateHash: String?,
    @SerializedName("resolution_comment")
    val resolutionComment: String?,
    @SerializedName("resolution_suggest")
    val resolutionSuggest: String?,
    @SerializedName("is_archive")
    val isArchive: Boolean?,
    @SerializedName("media")
    val media: ArrayList<Media>
)
