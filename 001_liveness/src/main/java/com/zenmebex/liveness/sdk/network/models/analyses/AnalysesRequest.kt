/*
 * One analysis entry in AddAnalysesRequest; by default Gson leaves params out when it is null.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

data class AnalysesRequest(
    val type: String?,
    val meta_data: String?,
    val source_media: List<String>?,
    val params: Map<String, Any>? = null
)
