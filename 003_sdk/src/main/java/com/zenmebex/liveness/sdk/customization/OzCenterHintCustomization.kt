/*
 * Holds optional center hint text styling values, each null unless given.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Typeface

data class OzCenterHintCustomization(
    val textSize: Float? = null,
    val typeface: Typeface? = null,
    val textColor: Int? = null,
    val letterSpacing: Float? = null
)
