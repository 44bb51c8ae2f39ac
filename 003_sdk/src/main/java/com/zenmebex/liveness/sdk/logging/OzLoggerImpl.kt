/*
 * Routes SDK log messages to logcat, to an appended log file on a background task, and to the
 * journal, depending on the switches in OzLivenessSDK.logging. log wraps every message in a LOG
 * journal entry and passes it to logJournal. logJournal writes each entry's JSON to logcat and
 * forwards only non-LOG entries to the journal observer. readLog and clearLog read or delete the
 * same FileHelper log file, giving empty text or doing nothing when that fails.
 */
package com.zenmebex.liveness.sdk.logging

import android.util.Log
import com.google.gson.Gson
import com.zenmebex.base.utils.runAsync
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.system.FileHelper
import java.io.BufferedWriter
import java.io.FileWriter
import java.text.DateFormat
import java.util.Date

object OzLoggerImpl : OzLogger {
    private val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
    private val gson = Gson()

    override fun log(tag: String, message: String) {
        if (OzLivenessSDK.logging.allowDefaultLogging) {
            Log.w(tag, message)
        }
        if (OzLivenessSDK.logging.allowFileLogging) {
            runAsync({ logToFile(tag, message) }, {})
        }
        val entry = JournalEntry
            .Builder(JournalEntry.Event.LOG)
            .addContext(JournalEntry.Context(
                message = message
            ))
            .build()
        logJournal(entry)
    }

    override fun logJournal(entry: JournalEntry) {
        Log.w("xxx", gson.toJson(entry))
        // event is compared with the enum's value, so entry.event holds the raw value; plain log
        // messages never reach the observer.
        if (entry.event != JournalEntry.Event.LOG.value) {
            OzLivenessSDK.logging.journalObserver?.update(entry.toString())
        }
    }

    /**
     * Synchronized keeps appends from concurrent async tasks from interleaving within the file.
     */
    @Synchronized
    private fun logToFile(tag: String, message: String) {
        try {
            FileHelper.getLogFile()?.apply {
                // FileWriter opens in append mode, and use closes the writer even when a write
                // throws.
                BufferedWriter(FileWriter(this, true)).use { buf ->
                    buf.write("${format.format(Date())}  $tag: $message")
                    buf.newLine()
                    buf.flush()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    internal fun readLog(): String {
        return try {
            FileHelper.getLogFile()?.readText() ?: ""
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    internal fun clearLog() {
        try {
            FileHelper.getLogFile()?.delete()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
