/*
 * Gson reads the JSON folder_id string into the folderId property.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

data class AddFolderResponse(
    @SerializedName("folder_id") val folderId: String
)
