/*
 * True only when an active network exists and reports connected; no active network gives false.
 */
package com.zenmebex.liveness.sdk.utils

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
internal fun isInternetAvailable(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
