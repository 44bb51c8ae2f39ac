/*
 * Reports an outcome: onSuccess, or onError with a message and a nullable cause.
 */
package com.zenmebex.base.common

interface ResultListener {
    fun onSuccess()
    fun onError(message: String, error: Throwable?)
}
