/*
 * Holds oval stroke width, default 10, with red and green strokes for the face out of and in
 * frame.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color

data class OzOvalCustomization(
    val strokeWidth: Float = 10f,
    val strokeColorFaceOutOfFrame: Int = Color.RED,
    var strokeColorFaceInFrame: Int = Color.GREEN,
)
