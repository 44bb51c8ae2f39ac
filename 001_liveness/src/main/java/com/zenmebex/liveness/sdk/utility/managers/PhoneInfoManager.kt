/*
 * Exposes the device manufacturer, device, model, build display string and SDK level from
 * android.os.Build, read once when the object is first initialized.
 */
package com.zenmebex.liveness.sdk.utility.managers

import android.content.Context
import android.os.Build

@Suppress("UNUSED")
internal object PhoneInfoManager {
    @Deprecated("")
    fun getPhoneInfo (context: Context) {
    }

    val manufacturer: String = Build.MANUFACTURER
    val device: String = Build.DEVICE
    val model: String = Build.MODEL
    val buildNumber: String = Build.DISPLAY
    val versionSdk = Build.VERSION.SDK_INT.toString()
    val serial = ""
}
