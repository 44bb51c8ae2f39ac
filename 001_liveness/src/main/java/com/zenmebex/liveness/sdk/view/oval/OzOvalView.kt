/*
 * Draws the face-framing overlay over the camera preview: a filled background with a transparent
 * oval cut out, outlined in a paint chosen by isTrueFace, plus an optional scanning band and a
 * debug tolerance ring. Callers set the public fields and then call invalidate or reset to redraw,
 * and onDraw reads the oval paints from the SDK's global customization. setRect sizes each oval
 * from the view width and a scale, and rectBounds keeps the last drawn face oval. When flash is
 * true, the whole view is painted green instead.
 */
package com.zenmebex.liveness.sdk.view.oval

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK

@Suppress("MagicNumber", "DEPRECATION")
@Deprecated(message = "")
public class OzOvalView : View {

    /**
     * CLEAR erases whatever the shape covers, so drawing with this paint over the oval turns that
     * area transparent inside the hardware layer the constructors request.
     */
    @Suppress("DEPRECATION")
    private var transparentPaint = Paint().apply {
        isAntiAlias = true
        color = 0
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val flashPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.FILL
    }

    private var barPaintInverse = Paint().apply {
        color = Color.GRAY
        strokeWidth = 10f
        style = Paint.Style.FILL
        alpha = 240
    }

    private var tolerancePaint = Paint().apply {
        color = Color.GREEN
        alpha = 16
        strokeWidth = 0f
    }

    private var userFacePaint = Paint().apply {
        color = Color.DKGRAY
        strokeWidth = 5f
        style = Paint.Style.STROKE
    }

    /**
     * barPosition = 0..1 is top..bottom including scan bar height,
     * a negative value means no dim
     */
    var barPosition = -1f

    var flash: Boolean = false

    var OVAL_MARGIN1_X = 0.12f
    var isTrueFace = false

    /** added to and subtracted from the oval scale in the debug visualization */
    var tolerance = 0f

    var userFaceRect: RectF? = null

    var debugVisualization: Boolean = false

    private var rect = RectF()

    companion object {
        public const val FACE_ASPECT_RATIO = 1.6f // height / width
        public const val SCAN_BAR_HEIGHT = 0.12f // ratio to view's height
    }

    @Suppress("DEPRECATION")
    var rectBounds = RectF()
    private var toleranceOuterRect = RectF()
    private var toleranceInnerRect = RectF()

    @Suppress("DEPRECATION")
    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        if (!flash) {

            // fill the whole canvas with the background paint
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                OzLivenessSDK.ozCustomization.ovalPaintBackground
            )

            val circlePaintFace = if (isTrueFace)
                OzLivenessSDK.ozCustomization.ovalPaintFaceOk
            else
                OzLivenessSDK.ozCustomization.ovalPaintFaceNotOk

            // draw face ellipse and clear its interior
            setRect(rect, 1 - 2 * OVAL_MARGIN1_X)
            rectBounds.set(rect)
            canvas.drawArc(rect, 0f, 360f, true, circlePaintFace)
            canvas.drawArc(rect, 0f, 360f, true, transparentPaint)

            if (debugVisualization) {
                setRect(toleranceOuterRect, 1 - 2 * OVAL_MARGIN1_X + tolerance)
                setRect(toleranceInnerRect, 1 - 2 * OVAL_MARGIN1_X - tolerance)
                canvas.drawArc(toleranceOuterRect, 0f, 360f, true, tolerancePaint)
                canvas.drawArc(toleranceInnerRect, 0f, 360f, true, transparentPaint)

                userFaceRect?.let{ canvas.drawOval(it, userFacePaint) }
            }

            if (barPosition >= 0) {
                // The band's top moves from 0 to height*(1-SCAN_BAR_HEIGHT), so the band always
                // stays on screen. With height 1000 and barPosition 0.5, barY = 440 and the band
                // spans 440 to 560, while the areas above and below it are dimmed.
                val barY = barPosition * (1 - SCAN_BAR_HEIGHT) * height
                val barHeight = SCAN_BAR_HEIGHT * height
                canvas.drawRect(0f, 0f, width.toFloat(), barY, barPaintInverse)
                canvas.drawRect(0f, (barY + barHeight), width.toFloat(), height.toFloat(), barPaintInverse)
            }
        } else {

            // fill the whole view with the green flash color
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), flashPaint)
        }
    }

    /**
     * Clears the face-ok state and sets a new horizontal margin. The oval scale becomes 1 - 2 *
     * margin_x, so a margin of 0.12 leaves an oval 0.76 of the view width.
     */
    fun reset(margin_x: Float) {
        isTrueFace = false
        OVAL_MARGIN1_X = margin_x
        invalidate()
    }

    /**
     * Centers an oval whose width is scale times the view width and whose height is
     * FACE_ASPECT_RATIO times that width. In a 1000x2000 view with scale 0.76, the half-width is
     * 380 and the half-height 608, giving bounds from 120,392 to 880,1608.
     */
    fun setRect(rect: RectF, scale: Float) {
        val w2 = width * 0.5f * scale
        val h2 = w2 * FACE_ASPECT_RATIO
        rect.set(0.5f * width - w2, 0.5f * height - h2,0.5f * width + w2, 0.5f * height + h2)
    }

    public constructor(context: Context) : super(context, null) {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
}
