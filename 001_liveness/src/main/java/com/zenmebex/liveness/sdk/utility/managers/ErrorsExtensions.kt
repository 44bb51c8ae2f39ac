/*
 * Runs a block on the handler and passes any thrown Exception to its onError instead of rethrowing
 * it.
 */
package com.zenmebex.liveness.sdk.utility.managers

internal inline fun OzLivenessSDK.ErrorHandler.runWithCatching(block: (OzLivenessSDK.ErrorHandler) -> Unit) {
    try {
        block(this)
    } catch (exception: Exception) {
        onError(exception)
    }
}
