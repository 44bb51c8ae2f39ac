/*
 * Optional background colour for the result dialog, null until set.
 */
package com.zenmebex.liveness.sdk.customization

class OzResultDialogCustomization {
    var backgroundColor: Int? = null
}
