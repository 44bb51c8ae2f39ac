package com.zenmebex.liveness.sdk.utility.enums

import java.util.Locale

/**
 * The languages that the SDK's texts ship in; with none set, the device's language is used.
 */
enum class OzLocale(val locale: Locale) {
    EN(Locale.ENGLISH),
    RU(Locale("ru"))
}
