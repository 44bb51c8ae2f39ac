/*
 * Stores only the first analyses response of the list as NetworkManager.dataResponse, then has
 * startListResultResponse act on its state.
 */
package com.zenmebex.liveness.sdk.network.manager

import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse

internal object CountDownFinishAnalyses : (List<AnalysesResponse>) -> Unit {
    override fun invoke(data: List<AnalysesResponse>) {
        NetworkManager.dataResponse = data[0]
        NetworkManager.startListResultResponse()
    }
}
