@file:JvmName("ViewsKt")

package com.zenmebex.base.utils

import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup

/**
 * Every view below this group, depth first, each group before its own children.
 */
fun ViewGroup.getAllChildren(): List<View> = (0 until childCount).flatMap { index ->
    val child = getChildAt(index)
    listOf(child) + ((child as? ViewGroup)?.getAllChildren() ?: emptyList())
}

fun Rect.toRectF() = RectF(this)

/**
 * The rect mirrored about the vertical line x = axisX.
 */
fun flipHorizontal(rect: Rect, axisX: Int) = Rect(2 * axisX - rect.right, rect.top, 2 * axisX - rect.left, rect.bottom)
