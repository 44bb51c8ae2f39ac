package com.zenmebex.liveness.sdk.network.manager

/**
 * User login callback interface
 */
interface LoginStatusListener {

    /**
     * Invoked after successful user login
     *
     * @param token session token.
     *
     * The token had been received from POST /api/authorize/auth request
     *
     */
    fun onSuccess(token: String)

    /**
     * Invoked when request to POST /api/authorize/auth failed
     *
     * @param errorCode error code.
     * @param errorMessage detailed error description
     */
    fun onError(errorCode: Int, errorMessage: String)
}
