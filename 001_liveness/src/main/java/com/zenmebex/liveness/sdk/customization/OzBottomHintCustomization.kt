/*
 * Optional text and background styling for the bottom hint, each null until assigned.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Typeface

class OzBottomHintCustomization {
    var textColor: Int? = null
    var textFont: Typeface? = null
    var textSize: Float? = null
    var textSpacing: Float? = null
    var backgroundColor: Int? = null
}
