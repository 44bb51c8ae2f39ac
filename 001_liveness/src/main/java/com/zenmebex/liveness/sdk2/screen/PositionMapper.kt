/*
 * Maps face rectangles from the analyzed camera frame into preview coordinates by scaling about
 * the centers of the two frames.
 */
package com.zenmebex.liveness.sdk2.screen

import android.graphics.Rect
import android.util.Size
import kotlin.math.max
import kotlin.math.min

class PositionMapper(
    previewSize: Size, analyzedSize: Size
) {
    /**
     * One factor, taken from the height ratio, serves both axes, so a width mismatch is spread
     * evenly on both sides of the center.
     */
    private val scale = previewSize.height.toFloat() / analyzedSize.height
    private val center = previewSize.width / 2 to previewSize.height / 2
    private val analyzedCenter = analyzedSize.width / 2 to analyzedSize.height / 2

    /**
     * Horizontal shift in preview pixels, added after mapping.
     */
    var dx = 0

    fun mapToPreview(rect: Rect): Rect {
        val leftTop = mapToPreviewRelativeCenter(rect.left to rect.top)
        val bottomRight = mapToPreviewRelativeCenter(rect.right to rect.bottom)
        // Only x is ordered with min and max; top and bottom keep their input order.
        return Rect(
            min(leftTop.first, bottomRight.first) + dx,
            leftTop.second,
            max(leftTop.first, bottomRight.first) + dx,
            bottomRight.second
        )
    }

    /**
     * For example, a 1080x1920 preview and a 480x640 analyzed frame give scale 3.0, so point (340,
     * 220) maps to (840, 660); toInt truncates toward zero.
     */
    private fun mapToPreviewRelativeCenter(vector: Pair<Int, Int>): Pair<Int, Int> {
        return ((vector.first - analyzedCenter.first) * scale).toInt() + center.first to
                ((vector.second - analyzedCenter.second) * scale).toInt() + center.second
    }
}
