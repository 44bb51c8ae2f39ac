/*
 * Manages per-action video files in the app-private "video" directory for CameraActivity. initFile
 * points the activity's videoFile at a file named after the current action's fileName, removing an
 * existing match first. clearMediaFiles deletes the whole directory with everything in it.
 */
package com.zenmebex.liveness.sdk.utility.helpers

import android.content.Context
import android.util.Log
import com.zenmebex.liveness.sdk.activity.CameraActivity
import java.io.File

@Deprecated("")
class FilesHelper {

    companion object {

        /**
         * Requires currentAction and its fileName to be non-null, since the !! operator throws
         * otherwise. If an existing file cannot be deleted, videoFile keeps its previous value and
         * only a debug line is logged.
         */
        internal fun initFile(context: CameraActivity) {
            val directory = context.getDir("video", Context.MODE_PRIVATE)
            if (!directory.exists()) {
                directory.mkdir()
            }
            val videoFile = File(directory, context.currentAction?.fileName!!)
            if (videoFile.exists()) {
                if (deleteFile(directory, context.currentAction?.fileName!!)) {
                    context.videoFile = videoFile
                } else {
                    Log.d("OzLivenessSDK", "Can't delete file - ${context.currentAction?.fileName!!}")
                }
            } else {
                context.videoFile = videoFile
            }
        }

        internal fun clearMediaFiles(context: Context) {
            val directory = context.getDir("video", Context.MODE_PRIVATE)
            directory.deleteRecursively()
        }

        /**
         * Deletes the first regular file whose name contains fileName as a substring and returns
         * that delete's result. It returns false when no file matches.
         */
        private fun deleteFile(directory: File, fileName: String): Boolean {
            var result = false

            if (directory.isDirectory) {

                for (child in directory.listFiles()) {

                    if (child.name.contains(fileName) && child.isFile && child.exists()) {
                        result = child.delete()
                        break
                    }
                }
            }

            return result
        }
    }
}
