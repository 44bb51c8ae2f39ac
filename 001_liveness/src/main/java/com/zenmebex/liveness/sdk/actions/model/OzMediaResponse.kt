/*
 * Describes captured media by file path and optional tag; Parcelize generates the Parcelable code.
 */
package com.zenmebex.liveness.sdk.actions.model

import android.os.Parcelable
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OzMediaResponse(
    val type: Type,
    val filePath: String,
    val tag: NetworkMediaTags? = null
): Parcelable {

    /**
     * Whether the file at filePath is a photo or a video.
     */
    enum class Type {
        PHOTO, VIDEO
    }
}
