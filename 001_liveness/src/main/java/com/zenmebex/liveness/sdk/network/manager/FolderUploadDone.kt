/*
 * Handles a finished folder upload by reporting the upload as done and reading the folder id from
 * the response body. It then requests analyses for that folder with an empty media id. On success
 * it reports processing status and, on the main dispatcher, stores the first returned analysis and
 * its folder id in NetworkManager before calling startListResultResponse. An analysis request
 * error goes to returnFailure as ANALYSIS_ERROR.
 */
package com.zenmebex.liveness.sdk.network.manager

import android.util.Log
import com.zenmebex.liveness.sdk.network.models.folders.FoldersResponse
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusMediaAnalyse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Response

internal class FolderUploadDone(private val serviceAPI: ZenmeBexServiceOld) : (Response<FoldersResponse>) -> Unit {
    override fun invoke(dataUpload: Response<FoldersResponse>) {
        NetworkManager.onStatusMediaChange(OzApiStatusMediaAnalyse.UPLOAD_STATUS_DONE)
        // Both body() and folder_id are unwrapped with !!, so a missing value throws here, after
        // the done status was already sent.
        val responseFolderId = dataUpload.body()!!.folder_id!!
        Log.d(NetworkManager.TAG_NETWORK_MANAGER, "Successful upload. Folder id: $responseFolderId")

        serviceAPI.addFolderAnalyses(
            folder_id = responseFolderId,
            media_id = "",
            onSuccess = { dataAddAnalyses ->
                NetworkManager.onStatusMediaChange(OzApiStatusMediaAnalyse.ANALYSE_STATUS_PROCESSING)
                Log.d(NetworkManager.TAG_NETWORK_MANAGER, "Resolution ${dataAddAnalyses[0].resolution}")

                GlobalScope.launch(Dispatchers.Main) {
                    // Only element 0 of the analyses list is kept, and these fields are assigned
                    // before startListResultResponse is called.
                    NetworkManager.dataResponse = dataAddAnalyses[0]
                    NetworkManager.folderID = dataAddAnalyses[0].folder_id

                    NetworkManager.startListResultResponse()
                }
            },
            onError = { error, code -> NetworkManager.returnFailure(OzApiRequestErrors.ANALYSIS_ERROR, code, error) }
        )
    }
}
