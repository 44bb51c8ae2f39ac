/*
 * Holds the dialog style resource, defaulting to the SDK's Oz_Dialog_Theme.
 */
package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

data class OzDialogCustomization(
    val style: Int = R.style.Oz_Dialog_Theme,
)
