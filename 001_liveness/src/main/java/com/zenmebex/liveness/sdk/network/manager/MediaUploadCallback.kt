/*
 * Handles a successful media upload. It reports upload done, stores the first media id in the
 * shared mediaID field and then makes two service calls in sequence. First, updateMedia tags the
 * media with the tag from ozDataResponse. Only when that succeeds does addFolderAnalyses run for
 * the constructor's folder and that media. The first returned analysis then fills dataResponse,
 * folderID and analyseID on the main thread before result listing starts. A tagging failure is
 * reported as UPDATE_ERROR and an analysis failure as ANALYSIS_ERROR.
 */
package com.zenmebex.liveness.sdk.network.manager

import android.util.Log
import com.zenmebex.liveness.sdk.actions.model.OzDataResponse
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.dataResponse
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.folderID
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.TAG_NETWORK_MANAGER
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.analyseID
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.mediaID
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.onStatusChange
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.returnFailure
import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.startListResultResponse
import com.zenmebex.liveness.sdk.network.models.folders.MediaResponse
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusVideoAnalyse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class MediaUploadCallback(private val folderId: String, private val serviceAPI: ZenmeBexServiceOld, private val ozDataResponse: OzDataResponse) : (List<MediaResponse>) -> Unit {
    override fun invoke(dataUpload: List<MediaResponse>) {
        onStatusChange.invoke(OzApiStatusVideoAnalyse.UPLOAD_STATUS_DONE)
        // The upload list must be non-empty and its first media_id non-null, because only that
        // element is read.
        val responseMediaId = dataUpload[0].media_id!!
        // mediaID is set before the tagging request, so it keeps this value even if tagging or the
        // analysis request fails later.
        mediaID = responseMediaId
        // The folder id logged here comes from the constructor, not from the upload response.
        Log.d(TAG_NETWORK_MANAGER, "Successful upload. Folder id: $folderId")
        Log.d(TAG_NETWORK_MANAGER, "Successful upload. Media id: $responseMediaId")
        // Tag the uploaded media first, then request the analyses for the folder
        serviceAPI.updateMedia(responseMediaId,
                ozDataResponse.tag!!,
                { mediaResponse ->
                    serviceAPI.addFolderAnalyses(folderId,
                            responseMediaId,
                            { dataAddAnalyses ->
                                onStatusChange.invoke(OzApiStatusVideoAnalyse.ANALYSE_STATUS_PROCESSING)
                                Log.d(TAG_NETWORK_MANAGER, "Resolution ${dataAddAnalyses[0].resolution}")
                                // Unlike the folder upload path, this path also records analyseID,
                                // and it assigns all three fields before startListResultResponse
                                // is called.
                                GlobalScope.launch(Dispatchers.Main) {
                                    dataResponse = dataAddAnalyses[0]
                                    folderID = dataAddAnalyses[0].folder_id
                                    analyseID = dataAddAnalyses[0].analyse_id
                                    startListResultResponse()
                                }
                            },
                            { error, code -> returnFailure(OzApiRequestErrors.ANALYSIS_ERROR, code, error) })
                },
                { error, code -> returnFailure(OzApiRequestErrors.UPDATE_ERROR, code, error) })
    }
}
