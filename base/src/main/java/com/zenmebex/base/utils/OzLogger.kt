/*
 * Writes each message to Android's log at debug level under the given tag.
 */
package com.zenmebex.base.utils

import android.util.Log

object OzLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
