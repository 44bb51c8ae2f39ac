package com.zenmebex.liveness.sdk2.common

import android.content.Context
import android.content.res.Configuration
import com.zenmebex.liveness.sdk.utility.enums.OzLocale

/**
 * A context whose resources use the given locale; the caller's own context keeps its locale.
 */
internal class LocaleContext(context: Context, locale: OzLocale) {

    val context: Context? = context.createConfigurationContext(
        Configuration(context.resources.configuration).apply { setLocale(locale.locale) }
    )
}
