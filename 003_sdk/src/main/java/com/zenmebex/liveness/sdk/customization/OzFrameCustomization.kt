/*
 * Holds the frame background color, default black at alpha 100 of 255, and the logo flag.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color

data class OzFrameCustomization(
    val backgroundColor: Int = Color.argb(100, 0, 0, 0),
    val logoEnabled: Boolean = true,
)
