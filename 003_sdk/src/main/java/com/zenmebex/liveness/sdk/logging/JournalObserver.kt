/*
 * Callback for anything that wants to receive journal event strings.
 */
package com.zenmebex.liveness.sdk.logging

interface JournalObserver {
    fun update(event: String)
}
