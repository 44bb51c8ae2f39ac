/*
 * Stores and reads string and long values in one private SharedPreferences file named after
 * APPLICATION_PACKAGE. Every call reopens that file through the held context. Writes use apply, so
 * they are saved asynchronously.
 */
package com.zenmebex.liveness.sdk.utility.managers

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(private val context: Context) {

    private fun openSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            APPLICATION_PACKAGE,
            Context.MODE_PRIVATE
        )
    }
    /**
     * Under the Android SharedPreferences contract, passing a null value removes the key, so a
     * later getString returns null.
     */
    fun putString(key: String, value: String?) {
        openSharedPreferences(context).edit().apply {
            putString(key, value)
            apply()
        }
    }

    fun getString(
        key: String
    ): String? {
        return openSharedPreferences(context)
            .getString(key, null)
    }

    fun putLong(key: String, value: Long) {
        openSharedPreferences(context).edit().apply {
            putLong(key, value)
            apply()
        }
    }

    /**
     * A missing key reads as 0L, which cannot be told apart from a stored zero.
     */
    fun getLong(key: String): Long {
        return openSharedPreferences(context).getLong(key, 0L)
    }

    companion object {
        private const val APPLICATION_PACKAGE = "com.zenmebex.liveness.app"

        /**
         * Each key is prefixed with APPLICATION_PACKAGE so that it is namespaced within the file.
         */
        const val KEY_TOKEN = "$APPLICATION_PACKAGE.TOKEN"
        const val KEY_SERVER_URL = "$APPLICATION_PACKAGE.SERVER_URL"
        const val KEY_PERSONALIZATION_VIDEO_FOLDER_ID = "$APPLICATION_PACKAGE.PERSONALIZATION_VIDEO_FOLDER_ID"
        const val KEY_PERSONALIZATION_VIDEO_ID = "$APPLICATION_PACKAGE.PERSONALIZATION_VIDEO_ID"
    }
}
