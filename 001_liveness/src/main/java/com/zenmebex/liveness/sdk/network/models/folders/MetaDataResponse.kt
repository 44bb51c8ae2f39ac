/*
 * Wraps a single optional string property, used by both folder and media records.
 */
package com.zenmebex.liveness.sdk.network.models.folders

data class MetaDataResponse(
    val property: String?
)
