/*
 * Holds the cancel button's drawable resource, defaulting to the SDK's close icon.
 */
package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

data class OzCancelButtonCustomization(
    val customImage: Int = R.drawable.oz_close_action_button
)
