package com.zenmebex.liveness.sdk2.common

import android.content.Context
import java.io.File

internal object FilesHelper {

    /**
     * The named file in the private "video" directory, created empty when absent.
     */
    fun initFile(context: Context, fileName: String): File {
        val directory = context.getDir("video", Context.MODE_PRIVATE)
        return File(directory, fileName).apply { if (!exists()) createNewFile() }
    }

    /**
     * Deletes the "video" directory with every recording in it.
     */
    fun clearMediaFiles(context: Context) {
        context.getDir("video", Context.MODE_PRIVATE).deleteRecursively()
    }
}
