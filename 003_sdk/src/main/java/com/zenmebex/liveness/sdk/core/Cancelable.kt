/*
 * A handle through which a running SDK operation or screen is stopped.
 */
package com.zenmebex.liveness.sdk.core

interface Cancelable {
    fun cancel()
}
