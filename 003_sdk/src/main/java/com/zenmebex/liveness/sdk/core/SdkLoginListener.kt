/*
 * Decorates a login StatusListener: on success it first saves OzLivenessSDK.baseURL and the token,
 * then forwards the token; errors pass through unchanged, and status updates are dropped by the
 * default no-op.
 */
package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.core.exceptions.OzException
import com.zenmebex.liveness.sdk.system.PreferencesHelper

internal class SdkLoginListener(
    private val pm: PreferencesHelper,
    private val listener: StatusListener<String>
) : StatusListener<String> {

    override fun onSuccess(result: String) {
        pm.putString(PreferencesHelper.KEY_SERVER_URL, OzLivenessSDK.baseURL)
        pm.putString(PreferencesHelper.KEY_TOKEN, result)
        listener.onSuccess(result)
    }

    override fun onError(error: OzException) {
        listener.onError(error)
    }

}
