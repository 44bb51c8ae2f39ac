/*
 * Creates files in the app's private video directory, deletes that directory as a whole, and
 * returns a log file in a private logs directory whose size is capped.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.io.File

internal object FileHelper {

    fun initFile(context: Context, fileName: String): File {
        val videoDirectory = context.getDir("video", Context.MODE_PRIVATE)
        if (!videoDirectory.exists()) videoDirectory.mkdir()

        val videoFile = File(videoDirectory, fileName)
        // createNewFile is only called for a missing file, so a repeated call returns the same
        // file with its content kept.
        if (!videoFile.exists()) videoFile.createNewFile()

        return videoFile
    }

    fun clearMediaFiles(context: Context) {
        val videoDirectory = context.getDir("video", Context.MODE_PRIVATE)
        // Removes the directory together with all its files; the next initFile call gets the
        // directory back through getDir.
        videoDirectory.deleteRecursively()
    }

    fun getLogFile(): File? {
        // Returns null while OzLivenessSDK.context is null.
        val context = OzLivenessSDK.context ?: return null
        val logDirectory = context.getDir("logs", Context.MODE_APPEND)
        if (!logDirectory.exists()) logDirectory.mkdir()

        val fileName = "default.log.txt"
        val result = File(logDirectory, fileName)
        val megabyte = 1024 * 1024
        // Once the log passes 1024 * 1048576 bytes (1024 MB), it is deleted here and recreated
        // empty just below.
        if (result.length() > 1024 * megabyte) {
            result.delete()
        }
        if (!result.exists()) result.createNewFile()

        return result
    }
}
