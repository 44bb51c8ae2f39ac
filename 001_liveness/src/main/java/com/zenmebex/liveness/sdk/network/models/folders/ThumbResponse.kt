package com.zenmebex.liveness.sdk.network.models.folders

import com.google.gson.annotations.SerializedName

data class ThumbResponse(
    @SerializedName("FPS")
    val FPS: Double?,
    val md5: String?,
    val size: Int?,
    val width: Int?,
    val height: Int?,
    val duration: Double?,
    @SerializedName("mime-type")
    val mimeType: String?
)
