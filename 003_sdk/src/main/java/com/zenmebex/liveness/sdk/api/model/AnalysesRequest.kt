/*
 * Gson turns this into a JSON body holding an analyses array of entries.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * Request models for analyses
 */
data class AnalysesRequest(
    val analyses: List<AnalyseRequest>
) {
    /**
     * params keeps its own name as JSON key and defaults to null.
     */
    data class AnalyseRequest(
        @SerializedName("type") val type: String?,
        @SerializedName("meta_data") val metaData: String?,
        @SerializedName("source_media") val sourceMedia: List<String>?,
        val params: Map<String, Any>? = null
    )
}
