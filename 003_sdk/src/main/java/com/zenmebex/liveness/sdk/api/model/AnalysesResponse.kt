/*
 * Holds one analysis record read from JSON. Gson maps each snake_case key to a camelCase property
 * through @SerializedName, while unannotated properties such as type, state and resolution use
 * their own names as keys. The nested classes model the results_data object and the source_media
 * and results_media arrays, and almost every field is nullable so that absent keys read as null.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * timeCreated is a non-null Int, so when Gson reads a payload that lacks time_created it holds 0
 * rather than null.
 */
data class AnalysesResponse(
    @SerializedName("time_created")
    val timeCreated: Int,
    @SerializedName("time_updated")
    val timeUpdated: Int?,
    @SerializedName("analyse_id")
    val analyseId: String?,
    @SerializedName("folder_id")
    val folderId: String?,
    val type: String?,
    val state: String?,
    @SerializedName("results_data")
    val resultsData: ResultsDataResponse?,
    @SerializedName("source_media")
    val sourceMedia: List<SourceMediaResponse>?,
    @SerializedName("results_media")
    val resultsMedia: List<ResultsMediaResponse>?,
    @SerializedName("resolution_status")
    val resolutionStatus: String?,
    val resolution: String?,
    @SerializedName("error_code")
    val errorCode: Int?,
    @SerializedName("error_message")
    val errorMessage: String?,
    @SerializedName("error_details")
    val errorDetails: String?
) {
    /**
     * These timestamps are Double, unlike the Int ones elsewhere, so fractional values parse here
     * without a number-format error.
     */
    data class ResultsDataResponse(
        @SerializedName("time_created")
        val timeCreated: Double?,
        @SerializedName("time_updated")
        val timeUpdated: Double?
    )

    /**
     * mediaAssociationId is the only non-null field here, and it falls back to 0 when its key is
     * missing.
     */
    data class ResultsMediaResponse(
        @SerializedName("media_association_id")
        val mediaAssociationId: Int,
        @SerializedName("analyse_id")
        val analyseId: String?,
        @SerializedName("media_association_type")
        val mediaAssociationType: String?,
        @SerializedName("source_image_id")
        val sourceImageId: String?
    )

    /**
     * Its timestamps are Int?, so a fractional time_created in a source_media element fails the
     * parse instead of being truncated.
     */
    data class SourceMediaResponse(
        @SerializedName("time_created")
        val timeCreated: Int?,
        @SerializedName("time_updated")
        val timeUpdated: Int?,
        @SerializedName("media_id")
        val mediaId: String?,
        @SerializedName("media_type")
        val mediaType: String?,
        val info: Info?,
        @SerializedName("original_name")
        val originalName: String?,
        @SerializedName("image_id")
        val imageId: String?,
        @SerializedName("original_url")
        val originalUrl: String?,
        @SerializedName("thumb_url")
        val thumbUrl: String?
    )

    data class VideoResponse(
        val FPS: Int?,
        val md5: String?,
        val size: Int?,
        val width: Int?,
        val height: Int?,
        val duration: Int?
    )
}
