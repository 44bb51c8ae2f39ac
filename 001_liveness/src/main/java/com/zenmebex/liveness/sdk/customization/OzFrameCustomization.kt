/*
 * Holds the frame background colour, white unless changed.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color

class OzFrameCustomization {
    var backgroundColor: Int = Color.WHITE
}
