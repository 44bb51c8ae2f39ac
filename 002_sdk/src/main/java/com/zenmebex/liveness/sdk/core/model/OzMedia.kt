/*
 * Parcelable record of one captured media file: its photo or video kind, file path and optional
 * tag.
 */
package com.zenmebex.liveness.sdk.core.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OzMedia(
        val type: Type,
        val filePath: String,
        val tag: OzMediaTag? = null) : Parcelable {

    enum class Type {
        PHOTO,
        VIDEO
    }
}
