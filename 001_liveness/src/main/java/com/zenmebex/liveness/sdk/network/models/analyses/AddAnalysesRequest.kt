/*
 * Request body for addFolderAnalyses, wrapping the list of analyses to run.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

data class AddAnalysesRequest(
    val analyses : List<AnalysesRequest>
    )
