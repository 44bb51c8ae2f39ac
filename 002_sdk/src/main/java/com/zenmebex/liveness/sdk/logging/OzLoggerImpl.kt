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

internal object OzLoggerImpl : OzLogger {
    /**
     * DateFormat is not thread-safe; it is used only inside the synchronized logToFile.
     */
    private val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
    private val gson = Gson()

    override fun log(tag: String, message: String) {
        if (OzLivenessSDK.logging.allowDefaultLogging) {
            Log.w(tag, message)
        }

        if (OzLivenessSDK.logging.allowFileLogging) {
            // Writes off the calling thread; failures are dropped, since logToFile already prints
            // its own errors.
            runAsync(action = { logToFile(tag, message) }, onError = {})
        }

        // Plain log lines also become LOG journal entries, which logJournal keeps from the
        // observer.
        JournalEntry.Builder(JournalEntry.Event.LOG)
            .addContext(JournalEntry.Context(logMessage = message))
            .build()
            .let { logJournal(it) }
    }

    override fun logJournal(entry: JournalEntry) {
        Log.w("xxx", gson.toJson(entry))
        // sort out technical journal entries
        if (entry.event != JournalEntry.Event.LOG.value) {
            OzLivenessSDK.logging.journalObserver?.run {
                this.update(entry.toString())
            }

        }

    }

    /**
     * Serializes appends from concurrent async writes so lines do not interleave.
     */
    @Synchronized
    private fun logToFile(tag: String, message: String) {
        try {
            FileHelper.logFile?.let { f ->
                BufferedWriter(FileWriter(f, true)).use {
                    it.write(format.format(Date()) + "  $tag: $message")
                    it.newLine()
                    it.flush()
                    it.close()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    internal fun readLog(): String {
        return try {
            // No log file yields an empty string, as does a read failure.
            return FileHelper.logFile?.readText() ?: ""
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    internal fun clearLog() {
        try {
            FileHelper.logFile?.delete()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
