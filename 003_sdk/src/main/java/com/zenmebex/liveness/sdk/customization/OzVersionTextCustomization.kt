/*
 * Holds the colour used for the version text, by default translucent white.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color

data class OzVersionTextCustomization (
    val textColor: Int = Color.argb(100, 255, 255, 255)
)
