package com.zenmebex.liveness.sdk.utility.helpers

import android.content.Context
import android.net.ConnectivityManager
import com.zenmebex.liveness.sdk.network.manager.RequestsManager

internal object APIUtils {

    /**
     * Whether the device has a connected network, read through the context that the running
     * RequestsManager call stored; false before any call stored one.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(): Boolean {
        val manager = RequestsManager.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
