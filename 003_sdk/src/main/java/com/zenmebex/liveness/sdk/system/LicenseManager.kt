/*
 * Keeps the host app's context so it can check whether that app's package name is in a fixed list
 * that turns the logo off without conditions.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context

internal object LicenseManager {

    private val royalPackageNames = listOf(
        "com.idamob.tinkoff.android",
        "com.zenmebex.liveness.demo",
        "am.prometeybank.mobilebank"
    )
    private lateinit var context: Context

    var canDisableLogo: Boolean = false
        private set

    fun start(context: Context) {
        this.context = context
    }

    /**
     * start must run first; otherwise reading the lateinit context throws.
     */
    fun isUnconditionalLogoDisabled(): Boolean = royalPackageNames.contains(context.packageName)

}
