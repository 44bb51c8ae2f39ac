/*
 * Reports a result of type T or an OzException; status updates are optional.
 */
package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.core.exceptions.OzException

interface StatusListener<in T> {
    fun onSuccess(result: T)
    fun onError(error: OzException)
    fun onStatusChanged(status: String?) {}
}
