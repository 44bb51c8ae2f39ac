/*
 * Handles a successful folder upload: it reports upload done, reads the folder id from the
 * response body and asks the service to add analyses to that folder. When that request succeeds,
 * it reports processing and then, on the main thread, stores the first returned analysis and its
 * folder id in NetworkManager's shared companion state before starting the result listing. When it
 * fails, the error and code go to returnFailure as an analysis error. The class is itself a
 * function of the Retrofit response, so it can be passed wherever such a callback is expected.
 */
package com.zenmebex.liveness.sdk.network.manager

import android.util.Log
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.dataResponse
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.folderID
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.TAG_NETWORK_MANAGER
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.onStatusChange
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.returnFailure
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.startListResultResponse
import com.zenmebex.liveness.sdk.network.models.folders.FoldersResponse
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusVideoAnalyse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Response

internal class FolderUploadCallback(private val serviceAPI: ZenmeBexServiceOld) : (Response<FoldersResponse>) -> Unit {
    override fun invoke(dataUpload: Response<FoldersResponse>) {
        onStatusChange.invoke(OzApiStatusVideoAnalyse.UPLOAD_STATUS_DONE)
        // The response body and its folder_id must both be non-null; otherwise the !! operators
        // throw before any analysis is requested.
        val folderResponse = dataUpload.body()!!
        val responseFolderId = folderResponse.folder_id!!
        Log.d(TAG_NETWORK_MANAGER, "Successful upload. Folder id: $responseFolderId")
        // The second argument is an empty string here, whereas the media upload path passes the
        // uploaded media id.
        serviceAPI.addFolderAnalyses(responseFolderId,
                "",
                { dataAddAnalyses ->
                    onStatusChange.invoke(OzApiStatusVideoAnalyse.ANALYSE_STATUS_PROCESSING)
                    // Only the first analysis in the returned list is used, so the list must hold
                    // at least one entry or indexing throws.
                    Log.d(TAG_NETWORK_MANAGER, "Resolution ${dataAddAnalyses[0].resolution}")
                    // The shared companion fields are assigned and the result listing is started
                    // on the main dispatcher rather than on the thread that ran the service
                    // callback.
                    GlobalScope.launch(Dispatchers.Main) {
                        dataResponse = dataAddAnalyses[0]
                        folderID = dataAddAnalyses[0].folder_id
                        // This is called only after dataResponse and folderID are assigned, so the
                        // listing starts with both of them set.
                        startListResultResponse()
                    }
                }) { error, code -> returnFailure(OzApiRequestErrors.ANALYSIS_ERROR, code, error) }
    }
}
