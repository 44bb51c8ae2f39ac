/*
 * Singleton holding mutable, process-wide logging switches (both on by default) and an optional
 * journal observer, null until assigned.
 */
package com.zenmebex.liveness.sdk.logging

object OzLogging {
    var allowDefaultLogging: Boolean = true

    var allowFileLogging: Boolean = true

    var journalObserver: JournalObserver? = null
}
