/*
 * Converts a rectangle from analyzed-frame to preview coordinates. Each corner's offset from the
 * analyzed center is scaled by the ratio of the two heights and added to the preview center, and
 * the result is then shifted right by dx.
 */
package com.zenmebex.liveness.sdk.screens

import android.graphics.Rect
import android.util.Size
import kotlin.math.max
import kotlin.math.min

class PositionMapper(previewSize: Size, analyzedSize: Size) {
    private val scale = previewSize.height.toFloat() / analyzedSize.height

    private val previewCenter = Pair(previewSize.width / 2, previewSize.height / 2)
    private val analyzedCenter = Pair(analyzedSize.width / 2, analyzedSize.height / 2)

    var dx: Int = 0

    fun mapToPreview(rect: Rect): Rect {
        val lt = mapToPreviewRelativeCenter(Pair(rect.left, rect.top))
        val rb = mapToPreviewRelativeCenter(Pair(rect.right, rect.bottom))
        // min and max put the horizontal edges in order, while the vertical edges keep the input
        // rectangle's order.
        return Rect(min(rb.first, lt.first) + dx, lt.second, max(rb.first, lt.first) + dx, rb.second)
    }

    private fun mapToPreviewRelativeCenter(center: Pair<Int,Int>): Pair<Int, Int> {
        // With analyzed 640x480 and preview 1080x1920 the scale is 4, so point (400,240) maps to
        // (540+320, 960+0) = (860,960).
        return Pair(
            previewCenter.first + ((center.first - analyzedCenter.first) * scale).toInt(),
            previewCenter.second + ((center.second - analyzedCenter.second) * scale).toInt()
        )
    }
}
