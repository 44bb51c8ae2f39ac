/*
 * Stores the body of one Retrofit analyses response as NetworkManager.dataResponse for
 * startListResultResponse; an unsuccessful response has a null body, which matches no state branch
 * there.
 */
package com.zenmebex.liveness.sdk.network.manager

import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse

import retrofit2.Response

internal object CountDownFinishResponse : (Response<AnalysesResponse>) -> Unit {

    override fun invoke(data: Response<AnalysesResponse>) {
        NetworkManager.dataResponse = data.body()
        NetworkManager.startListResultResponse()
    }
}
