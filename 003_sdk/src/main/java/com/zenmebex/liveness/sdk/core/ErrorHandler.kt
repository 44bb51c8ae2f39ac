package com.zenmebex.liveness.sdk.core

/**
 * Receives the failures that runWithCatching catches; implementations decide how to report them.
 */
internal interface ErrorHandler {

    fun onError(throwable: Throwable)

}

/**
 * Only Exception subclasses reach onError; Errors such as OutOfMemoryError still propagate to the
 * caller.
 */
internal fun ErrorHandler.runWithCatching(block: (ErrorHandler) -> Unit) {
    try {
        block(this)
    } catch (exc: Exception) {
        onError(exc)
    }
}
