/*
 * Stores and reads strings, longs and booleans in one private shared-preferences file named after
 * the SDK package. Each call opens the file again, and each write is saved with apply, which
 * commits to disk in the background.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesHelper(private val context: Context) {

    companion object {
        /**
         * Serves as the preferences file name and as the prefix of every key.
         */
        private const val APPLICATION_PACKAGE = "com.zenmebex.liveness.sdk"

        const val KEY_TOKEN = "$APPLICATION_PACKAGE.TOKEN"
        const val KEY_SERVER_URL = "$APPLICATION_PACKAGE.SERVER_URL"

        const val KEY_CORRUPTED_CAMERA = "$APPLICATION_PACKAGE.CORRUPTED_CAMERA_VERSION_3"
    }

    private fun openSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(APPLICATION_PACKAGE, Context.MODE_PRIVATE)
    }

    /**
     * A null value removes the key, as SharedPreferences.Editor does.
     */
    fun putString(key: String, value: String?) {
        openSharedPreferences(context).edit().apply {
            putString(key, value)
        }.apply()
    }

    /**
     * Returns null when the key is missing.
     */
    fun getString(key: String): String? = openSharedPreferences(context).getString(key, null)

    fun putLong(key: String, value: Long) {
        openSharedPreferences(context).edit().apply {
            putLong(key, value)
        }.apply()
    }

    /**
     * A missing key reads as 0, which cannot be told apart from a stored 0.
     */
    fun getLong(key: String): Long = openSharedPreferences(context).getLong(key, 0L)

    fun putBoolean(key: String, value: Boolean) {
        openSharedPreferences(context).edit().apply {
            putBoolean(key, value)
        }.apply()
    }

    /**
     * A missing key reads as false.
     */
    fun getBoolean(key: String): Boolean = openSharedPreferences(context).getBoolean(key, false)
}
