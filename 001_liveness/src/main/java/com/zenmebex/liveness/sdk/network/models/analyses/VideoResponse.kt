/*
 * An immutable holder of six nullable fields, one String and five Int.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

data class VideoResponse (
    val FPS: Int?,
    val md5: String?,
    val size: Int?,
    val width: Int?,
    val height: Int?,
    val duration: Int?
)
