/*
 * Draws a full-size overlay on top of a camera preview: a coloured frame with an oval hole, whose
 * stroke colour depends on faceFitted. Every public property setter calls invalidate, so the next
 * onDraw shows the new value. startScan runs an animator that moves a band from the middle to the
 * bottom, holds it there, then moves it to the top. Outside the band the overlay is greyed, and
 * the caller's text view follows the band. When the band reaches the bottom, the whole view
 * flashes green and flashListener is notified. trigger fades in a whitish layer and stops the
 * later off() callback.
 */
package com.zenmebex.liveness.sdk.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

import com.zenmebex.base.utils.delay
import com.zenmebex.base.utils.runOnMainThread
import com.zenmebex.liveness.sdk.core.FACE_ASPECT_RATIO
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.SIZE_TOLERANCE
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.Info

import kotlin.math.round

class OzOvalView : View {
    companion object {
        /**
         * Height of the scan band, as a fraction of the view height.
         */
        const val SCAN_BAR_HEIGHT = 0.12f
    }
    // On these devices a full 360 degree arc is drawn incorrectly
    private val devicesWithCorruptedOval = listOf("HWMRD-M1")

    interface FlashListener {
        fun on()
        fun off()
    }

    var flashListener: FlashListener? = null

    /**
     * The setter swaps left and right in the caller's RectF itself before storing it, so onDraw
     * always gets a rect with left <= right.
     */
    var faceRect: RectF? = null
        set(value) {
            if (value != null) normalize(value)
            field = value
            invalidate()
        }

    var faceFitted: Boolean = false
        set(value) { field = value; invalidate() }

    var debugVisualization:Boolean = false
        set(value) { field = value; invalidate() }

    /**
     * While true, onDraw paints only a solid green rect and skips the frame, the oval and the
     * band.
     */
    private var flash: Boolean = false
        set(value) { field = value; invalidate() }

    var relativeWidth: Float = 0f
        set(value) { field = value; invalidate() }

    /**
     * A negative value means no scan is running, and onDraw then draws no band. During a scan it
     * is the animated value, from 0 to 1.
     */
    private var barPosition: Float = -1f

    private var tolerance: Float = SIZE_TOLERANCE

    constructor(context: Context) : super(context, null) {
        setWillNotDraw(false)
        // Drawing into its own hardware layer lets the CLEAR paint erase this view's pixels, so
        // the preview behind the view shows through the oval.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    private var transparentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color=Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val flashPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color = Color.GREEN
    }

    private var barPaintInverse: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color = Color.GRAY
        strokeWidth = 10f
        alpha = 240
    }

    private var tolerancePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color=Color.GREEN
        alpha=16
    }

    private var userFacePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color = Color.DKGRAY
        strokeWidth = 5f
        style = Paint.Style.STROKE
    }

    private var tempRect: RectF = RectF()

    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        color = Color.argb(255, 220, 230, 210)
        // Starts at alpha 0, so it is invisible until trigger animates it.
        alpha = 0
    }

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = OzLivenessSDK.customization.frameCustomization.backgroundColor
    }

    private val okPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        style = Paint.Style.STROKE
        // Turns the dp width from customization into pixels. For example, 4 dp at density 2.5
        // gives 10 px.
        strokeWidth = toDP(OzLivenessSDK.customization.ovalCustomization.strokeWidth)
        color = OzLivenessSDK.customization.ovalCustomization.strokeColorFaceInFrame
    }

    private val notOkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply{
        style = Paint.Style.STROKE
        strokeWidth = toDP(OzLivenessSDK.customization.ovalCustomization.strokeWidth)
        color = OzLivenessSDK.customization.ovalCustomization.strokeColorFaceOutOfFrame
    }

    private var triggered = false

    private var flashFired = false
    /**
     * Fades the white layer from alpha 0 to 255 over 250 ms. Setting triggered keeps a pending
     * flash end from calling flashListener.off().
     */
    fun trigger() {
        triggered = true
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addUpdateListener {
            runOnMainThread {
                whitePaint.alpha = ((it.animatedValue as Float) * 255).toInt()
                invalidate()
            }
        }
        anim.duration = 250L
        anim.interpolator = DecelerateInterpolator()
        anim.start()
    }

    fun start() {
    }

    fun stop() {
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!flash) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), framePaint)

            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), whitePaint)

            val strokePaint = if (!faceFitted) notOkPaint else okPaint

            // The listed devices get an arc that stops just short of a full circle.
            val endP = if (Info.device in devicesWithCorruptedOval) 359.99f else 360f

            applyRelativeWidth(tempRect, relativeWidth)
            canvas.drawArc(tempRect, 0f, endP, false, strokePaint)
            // transparentPaint uses the default FILL style, so this clears the whole oval
            // interior. That removes the frame, the white layer and the inner half of the stroke
            // just drawn, so only the outer half of the stroke stays visible.
            canvas.drawArc(tempRect, 0f, endP, false, transparentPaint)

            if (debugVisualization) {
                // Fills a slightly larger oval with faint green, then clears a smaller one. This
                // leaves a ring spanning relativeWidth ± tolerance.
                applyRelativeWidth(tempRect, relativeWidth + tolerance)
                canvas.drawArc(tempRect, 0f, endP, false, tolerancePaint)
                applyRelativeWidth(tempRect, relativeWidth - tolerance)
                canvas.drawArc(tempRect, 0f, endP, false, transparentPaint)
                faceRect?.let{
                    canvas.drawOval(it, userFacePaint)
                }
                OzLoggerImpl.log("OzLivenessSDK", "debug faceRect: $faceRect")
                OzLoggerImpl.log("OzLivenessSDK", "ozOval size: $width $height")
            }

            if (barPosition >= 0) {
                // The band top stays within 0..(1 - SCAN_BAR_HEIGHT) of the height, so the band
                // never leaves the view. For example, with height 1000 and barPosition 0.5, y is
                // 440 and the clear band runs from 440 to 560.
                val y = barPosition * (1 - SCAN_BAR_HEIGHT) * height
                val barHeight = SCAN_BAR_HEIGHT * height
                canvas.drawRect(0f,0f,width.toFloat(),y, barPaintInverse)
                canvas.drawRect(0f,y + barHeight,width.toFloat(),height.toFloat(), barPaintInverse)
            }

        } else {
            canvas.drawRect(0f,0f,width.toFloat(), height.toFloat(), flashPaint)
        }
    }

    fun startScan(duration: Long, scanTextView: View){
        val s = AnimatorSet()
        // The values 0.5, 1, 1, 0.5, 0 mean middle, bottom, hold at the bottom, middle, then top.
        s.play(createAnimator(duration, scanTextView, 0.5f, 1f, 1f, 0.5f, 0f))
        s.addListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Resetting to -1 removes the grey areas once the scan ends.
                barPosition = -1F
                invalidate()

                scanTextView.visibility = View.GONE
            }
        })

        s.start()
        scanTextView.visibility = View.VISIBLE
    }

    // Moves the scan bar and the text view along the given positions and flashes once the bar hits the bottom
    private fun createAnimator(duration: Long, scanTextView: View, vararg values: Float): ValueAnimator {
        return ValueAnimator.ofFloat(*values).apply {
            interpolator = AccelerateDecelerateInterpolator()
            this.duration = duration
            // Reset each time an animator is built, so every scan can flash once.
            flashFired = false
            addUpdateListener {
                val value = it.animatedValue as Float
                barPosition = value
                scanTextView.y = value * height * (1 - SCAN_BAR_HEIGHT)
                scanTextView.layoutParams.height = round(height * SCAN_BAR_HEIGHT).toInt()
                scanTextView.layoutParams.width = width

                // The hold segment produces several frames with a value of exactly 1. flashFired
                // makes the flash fire only on the first of them.
                if (value == 1f && !flash && !flashFired) {
                    flashFired = true
                    flash = true
                    flashListener?.on()
                    delay(150){
                        // Ends the flash. off() is skipped once trigger has run.
                        flash = false
                        if (!triggered) flashListener?.off()
                        invalidate()
                    }
                }
                invalidate()
            }
        }
    }

    private fun applyRelativeWidth(rect: RectF, relativeWidth: Float) {
        // dw is the width of a 3:4 area as tall as the view, and dx shifts that area so it is
        // centred horizontally. For example, with width 1080, height 1920 and relativeWidth 0.5:
        // dw is 1440, dx is 180 and w is 360. That gives left 180 and right 900, centred at 540.
        val dw = height / 4f * 3f
        val dx = (dw - width) / 2f
        val w = dw * relativeWidth / 2
        val h = w * FACE_ASPECT_RATIO
        rect.set(dw * 0.5f - w - dx , height * 0.5f - h, dw * 0.5f + w - dx, height * 0.5f + h)
    }

    private fun normalize(rect: RectF){
        // Only horizontal inversion is corrected; top and bottom are left as given.
        if (rect.right < rect.left){
            val temp = rect.right
            rect.right = rect.left
            rect.left = temp
        }
    }

    private fun toDP(dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }
}
