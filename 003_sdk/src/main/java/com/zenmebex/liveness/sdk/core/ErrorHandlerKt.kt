@file:JvmName("ErrorHandlerKt")

package com.zenmebex.liveness.sdk.core

/**
 * Only Exception subclasses reach onError; Errors such as OutOfMemoryError still propagate to the
 * caller.
 */
internal fun ErrorHandler.runWitchCatching(block: (ErrorHandler) -> Unit) {
    try {
        block(this)
    } catch (exc: Exception) {
        onError(exc)
    }
}
