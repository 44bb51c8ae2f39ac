package com.zenmebex.liveness.sdk.core

/**
 * Receives the failures that runWitchCatching catches; implementations decide how to report them.
 */
internal interface ErrorHandler {

    fun onError(throwable: Throwable)

}
