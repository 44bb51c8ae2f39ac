/*
 * Groups three optional size variants of a media item; any may be null.
 */
package com.zenmebex.liveness.sdk.network.models.folders

data class InfoResponse(
    val thumb: ThumbResponse?,
    val original: OriginalResponse?,
    val preview: PreviewResponse?
)
