/*
 * Turns any failed analyses request into an ANALYSIS_ERROR failure of NetworkManager, passing the
 * optional code and message through unchanged.
 */
package com.zenmebex.liveness.sdk.network.manager

import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors

internal object CountDownFinishError : (String?, Int?) -> Unit {
    override fun invoke(error: String?, code: Int?) {
        NetworkManager.returnFailure(OzApiRequestErrors.ANALYSIS_ERROR, code, error)
    }
}
