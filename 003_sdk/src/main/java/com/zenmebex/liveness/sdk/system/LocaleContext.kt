/*
 * Wraps a context in a copy of its configuration with the chosen locale set, so resources read
 * through the new context use that language.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context
import android.content.res.Configuration
import com.zenmebex.liveness.sdk.core.OzLivenessSDK

internal class LocaleContext(context: Context, localizationCode: OzLivenessSDK.OzLocalizationCode) {

    val context: Context

    init {
        val resources = context.resources
        // Works on a copy, so the configuration of the context that was passed in stays unchanged.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(localizationCode.locale)

        this.context = context.createConfigurationContext(configuration)
    }

}
