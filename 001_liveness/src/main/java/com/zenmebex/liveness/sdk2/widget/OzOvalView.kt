package com.zenmebex.liveness.sdk2.widget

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
import com.zenmebex.base.utils.OzLogger
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.customization.OzCustomization
import com.zenmebex.liveness.sdk2.common.FACE_ASPECT_RATIO
import com.zenmebex.liveness.sdk2.common.SIZE_TOLERANCE
import kotlin.math.round

/**
 * An oval that is the visual clue for a user - where their face should be? It also draws a scan bar
 * @see [OzOvalView.startScan]
 */
class OzOvalView : View {

    /**
     * This listener is called when a successful scan's flash appears and disappears
     */
    interface FlashListener {
        fun on()
        fun off()
    }

    /**
     * Use it to change all the paints in the Oval
     */
    var ozCustomization = OzCustomization()

    /**
     * A listener to react to flashes
     * @see [FlashListener]
     */
    var flashListener: FlashListener? = null


    /**
     * Current face rect
     */
    var faceRect: RectF? = null
        set(value) {
            // Swaps left and right when reversed; top and bottom are left as given.
            value?.let { normalize(it) }
            field = value
            invalidate()
        }

    /**
     * When true, the oval is painted with the face-ok paint instead of the face-not-ok one
     */
    var faceFitted = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * show additional information:
     * the tolerance band around the oval (broader and narrower by the tolerance)
     * and the outline of the current face rect
     */
    var debugVisualization = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Whether the flash is currently shown instead of the oval
     */
    private var flash = false

    /**
     * Set the share of the scanner's height that the oval will occupy
     */
    var relativeWidth: Float = 0f
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Position of the scan bar from 0 to 1, negative when the bar is hidden
     */
    private var barPosition = -1f
    /**
     * Widens or narrows relativeWidth by 0.035 for the debug band.
     */
    private var tolerance = SIZE_TOLERANCE

    private val transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaintInverse = Paint(Paint.ANTI_ALIAS_FLAG)

    private val tolerancePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val userFacePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        transparentPaint.apply {
            color = Color.TRANSPARENT
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        flashPaint.apply {
            color = Color.GREEN
        }
        barPaintInverse.apply {
            color = Color.GRAY
            strokeWidth = 10F
            alpha = 240
        }
        tolerancePaint.apply {
            color = Color.GREEN
            alpha = 16
        }
        userFacePaint.apply {
            color = Color.DKGRAY
            strokeWidth = 5f
            style = Paint.Style.STROKE
        }
    }

    constructor(context: Context) : super(context, null) {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    internal fun setFlash(value: Boolean) {
        flash = value
        invalidate()
    }

    private val tempRect = RectF()
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!flash) {
            //Draw background
            canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), ozCustomization.ovalPaintBackground)

            //Draw oval
            val ovalPaint = if (!faceFitted)
                ozCustomization.ovalPaintFaceNotOk else
                ozCustomization.ovalPaintFaceOk
            applyRelativeWidth(tempRect, relativeWidth)
            canvas.drawArc(tempRect, 0F, 360F, true, ovalPaint)
            // The CLEAR paint erases the oval just filled, leaving a see-through hole in the
            // background; the oval paint stays only along its edge, such as a stroke if it has
            // one.
            canvas.drawArc(tempRect, 0F, 360F, true, transparentPaint)

            //Draw additional visualization data for debugging
            if (debugVisualization) {
                //Tolerance
                applyRelativeWidth(tempRect, relativeWidth + tolerance)
                canvas.drawArc(tempRect, 0F, 360F, true, tolerancePaint)
                // Clearing the narrower oval leaves only a ring between the two tolerance limits.
                applyRelativeWidth(tempRect, relativeWidth - tolerance)
                canvas.drawArc(tempRect, 0F, 360F, true, transparentPaint)

                //Users face
                faceRect?.let { canvas.drawOval(it, userFacePaint) }
                OzLogger.log("OzLivenessSDK", "debug faceRect: $faceRect")
                OzLogger.log("OzLivenessSDK", "ozOval size: $width $height")
            }

            //Draw scan bar
            if (barPosition >= 0) {
                // The bar top is scaled by (1 - bar height) so the bar ends flush with the bottom
                // at position 1: at height 1000, p is 880 and the bar spans 880 to 1000.
                val p = barPosition * (1F - SCAN_BAR_HEIGHT) * height
                val h = SCAN_BAR_HEIGHT * height
                // Dims everything above and below the bar, leaving the bar gap itself undimmed.
                canvas.drawRect(0F, 0F, width.toFloat(), p, barPaintInverse)
                canvas.drawRect(0F, p + h, width.toFloat(), height.toFloat(), barPaintInverse)
            }
        } else canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), flashPaint)
    }

    private var flashFired = false

    /**
     * Starts scanning animation
     * @param duration The length of the animation in milliseconds
     * @param scanTextView The view that is used as a scanning bar
     */
    fun startScan(duration: Long, scanTextView: View) {
        AnimatorSet().apply {
            // The bar starts mid-height, runs to the bottom, holds there, then returns to the top;
            // the repeated 1f holds the value at exactly 1F, which the flash check needs.
            play(createAnimator(duration, scanTextView, 0.5f, 1f, 1f, 0.5f, 0f))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // A negative position makes onDraw skip the bar.
                    barPosition = -1f
                    invalidate()
                    scanTextView.visibility = GONE
                }
            })
        }.start()
        scanTextView.visibility = View.VISIBLE
    }

    private fun createAnimator(duration: Long, scanTextView: View, vararg values: Float): ValueAnimator =
        ValueAnimator.ofFloat(*values).apply {
            interpolator = AccelerateDecelerateInterpolator()
            this.duration = duration
            // Reset per scan so each scan flashes only once, although many frames report 1F.
            flashFired = false

            addUpdateListener {
                val value = it.animatedValue as Float
                barPosition = value
                // Keeps the bar view on the same gap that onDraw leaves undimmed.
                scanTextView.y = value * height * (1F - SCAN_BAR_HEIGHT)
                scanTextView.layoutParams.apply { height = round(SCAN_BAR_HEIGHT * (this@OzOvalView.height)).toInt() }
                scanTextView.layoutParams.apply { width = this@OzOvalView.width }
                // The flash flag also keeps a second flash from starting while one is showing.
                if (value == 1F && !flash && !flashFired) {
                    flashFired = true
                    setFlash(true)
                    flashListener?.on()
                    // The flash lasts 150 ms, then the oval is drawn again.
                    delay(150) {
                        setFlash(false)
                        flashListener?.off()
                        invalidate()
                    }
                }
                invalidate()
            }
        }

    private fun applyRelativeWidth(rect: RectF, relativeWidth: Float) {
        // Lays out a box 3/4 of the height wide, centred horizontally: at height 800 and width
        // 1080 the box is 600 wide, leftOffset is -240, so the oval centre lands at x 540.
        val leftOffset = ((height.toFloat() / 4F * 3F - width) / 2F)
        val rx = ((height.toFloat() / 4F * 3F) * relativeWidth) / 2F
        // The oval is 1.6 times taller than wide: relativeWidth 0.5 at height 800 gives rx 150 and
        // ry 240.
        val ry = rx * FACE_ASPECT_RATIO
        rect.set(
            (height.toFloat() / 4F * 3F) * 0.5F - rx - leftOffset,
            height * 0.5F - ry,
            (height.toFloat() / 4F * 3F) * 0.5F + rx - leftOffset,
            height * 0.5F + ry
        )

    }

    private fun normalize(rect: RectF) {
        if (rect.right < rect.left) {
            //normalize
            val temp = rect.right
            rect.right = rect.left
            rect.left = temp
        }
    }

    companion object {
        const val SCAN_BAR_HEIGHT = 0.12f
    }
}
