/*
 * Reply of addFolder; Gson maps the JSON folder_id field to folderId.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

import com.google.gson.annotations.SerializedName

data class AddFolderResponse(
    @SerializedName("folder_id")
    val folderId: String
)
