/*
 * Exposes the SDK version string and device details read once from android.os.Build, with the API
 * level turned into text.
 */
package com.zenmebex.liveness.sdk.system

import android.os.Build

internal object Info {

    const val versionLivenessSdk: String = "3.4.4"
    val manufacturer: String = Build.MANUFACTURER
    val device: String = Build.DEVICE
    val model: String = Build.MODEL
    val buildNumber: String = Build.DISPLAY
    val versionAndroidSdk = Build.VERSION.SDK_INT.toString()

}
