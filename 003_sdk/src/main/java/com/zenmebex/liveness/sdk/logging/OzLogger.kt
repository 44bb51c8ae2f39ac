/*
 * Sink for tagged text messages and for structured journal entries.
 */
package com.zenmebex.liveness.sdk.logging

interface OzLogger {
    fun log(tag: String, message: String)
    fun logJournal(entry: JournalEntry)
}
