/*
 * Model that Gson fills from analysis replies, with property names matching the JSON keys
 * directly. Every field but time_created is nullable, and a missing time_created reads as 0.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

data class AnalysesResponse(

    val time_created: Int,
    val time_updated: Int?,
    val analyse_id: String?,
    val folder_id: String?,
    val type: String?,
    val state: String?,
    val results_data: ResultsDataResponse?,
    val error_message: String?,
    val error_code: Int?,
    val source_media: List<SourceMediaResponse>?,
    val results_media: List<ResultsMediaResponse>?,
    val resolution_status: String?,
    val resolution: String?
)
