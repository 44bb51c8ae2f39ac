/*
 * Texture view that measures itself as the largest box of a set width:height ratio that fits
 * inside the space its parent offers. Callers pass the ratio to setAspectRatio, which stores it
 * and requests a new layout so that onMeasure applies it. Until a ratio is set, the view takes the
 * full offered size.
 */
package com.zenmebex.liveness.sdk.view.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 *  This texture view resizes itself to match a camera aspect ratio.
 */
internal class AutoFitTextureView: TextureView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    private var ratioWidth: Int = 0
    private var ratioHeight: Int = 0

    /**
     *  Set scaling for camera preview
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else {
            // Example: offered 1080x1920 with ratio 3:4, 1920*3/4 = 1440 exceeds 1080, so the view
            // becomes 1080 wide and 1080*4/3 = 1440 tall. Integer division truncates any
            // remainder.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }
}
