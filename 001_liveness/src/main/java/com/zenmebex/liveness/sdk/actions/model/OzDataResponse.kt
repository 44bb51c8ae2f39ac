/*
 * Pairs a video file with an optional media tag; deprecated for OzMediaResponse.
 */
package com.zenmebex.liveness.sdk.actions.model

import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import java.io.File

@Deprecated("use instead OzMediaResponse")
data class OzDataResponse(var videoFile: File, var tag: NetworkMediaTags? = null)
