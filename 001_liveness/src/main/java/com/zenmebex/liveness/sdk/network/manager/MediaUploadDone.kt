/*
 * Continues after one media file is uploaded into an existing folder. It records the returned
 * media id, tags that media through updateMedia, and only after tagging succeeds requests analyses
 * for the folder and media. A successful analysis request reports processing status and, on the
 * main dispatcher, stores the first analysis with its folder and analyse ids in NetworkManager,
 * then calls startListResultResponse. Each step maps its error to its own failure kind:
 * UPDATE_ERROR for tagging and ANALYSIS_ERROR for the analysis request.
 */
package com.zenmebex.liveness.sdk.network.manager

import android.util.Log
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.network.models.folders.MediaResponse
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusMediaAnalyse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * folderId is the folder the media was uploaded into, and ozMediaResponse supplies the tag, which
 * is unwrapped with !!.
 */
internal class MediaUploadDone(private val folderId: String, private val serviceAPI: ZenmeBexServiceOld, private val ozMediaResponse: OzMediaResponse) :
    (List<MediaResponse>) -> Unit {
    override fun invoke(dataUpload: List<MediaResponse>) {
        NetworkManager.onStatusMediaChange(OzApiStatusMediaAnalyse.UPLOAD_STATUS_DONE)
        // Only the first uploaded media entry is used, so an empty list or a null media_id throws
        // here.
        val responseMediaId = dataUpload[0].media_id!!
        NetworkManager.mediaID = responseMediaId
        Log.d(NetworkManager.TAG_NETWORK_MANAGER, "Successful upload. Folder id: $folderId")
        Log.d(NetworkManager.TAG_NETWORK_MANAGER, "Successful upload. Media id: $responseMediaId")

        // The analysis request is nested inside the tag callback, so analysis never starts for
        // media whose tag update failed.
        serviceAPI.updateMedia(
            media_id = responseMediaId,
            tag = ozMediaResponse.tag!!,
            onSuccess = {
                serviceAPI.addFolderAnalyses(
                    folder_id = folderId,
                    media_id = responseMediaId,
                    onSuccess = { dataAddAnalyses ->
                        NetworkManager.onStatusMediaChange(OzApiStatusMediaAnalyse.ANALYSE_STATUS_PROCESSING)
                        Log.d(NetworkManager.TAG_NETWORK_MANAGER, "Resolution ${dataAddAnalyses[0].resolution}")

                        GlobalScope.launch(Dispatchers.Main) {
                            NetworkManager.dataResponse = dataAddAnalyses[0]
                            NetworkManager.folderID = dataAddAnalyses[0].folder_id
                            NetworkManager.analyseID = dataAddAnalyses[0].analyse_id

                            NetworkManager.startListResultResponse()
                        }
                    },
                    onError = { error, code -> NetworkManager.returnFailure(OzApiRequestErrors.ANALYSIS_ERROR, code, error) }
                )

            },
            onError = { error, code -> NetworkManager.returnFailure(OzApiRequestErrors.UPDATE_ERROR, code, error) }
        )
    }
}
