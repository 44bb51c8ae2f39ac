package com.zenmebex.frames

import android.graphics.Bitmap
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector

/**
 * Paints camera frames for the face-detection stand-in: a skin-coloured face box on black, with
 * blue eyes, a green nose and a red mouth.
 */
object Frames {
    const val WIDTH = 200
    const val HEIGHT = 260
    private const val SKIN = 0xFFE0B090.toInt()

    /**
     * [width] is the face box width; [noseRatio] places the nose's bottom edge as a share of the
     * box height; [noseDx] moves it sideways (turns the head); [eyeHeight] 10 is open, 1 closed.
     */
    fun face(
        width: Int = 140, centerX: Int = WIDTH / 2, centerY: Int = HEIGHT / 2,
        eyeHeight: Int = 10, mouthWidth: Int = 10, noseRatio: Float = 0.58f, noseDx: Int = 0
    ): Bitmap {
        val pixels = IntArray(WIDTH * HEIGHT)
        val height = width * 13 / 10
        val left = centerX - width / 2
        val top = centerY - height / 2
        fill(pixels, left, top, width, height, SKIN)
        val eyeY = top + height * 35 / 100
        fill(pixels, centerX - width / 5 - 5, eyeY, 10, eyeHeight, FirebaseVisionFaceDetector.EYE)
        fill(pixels, centerX + width / 5 - 5, eyeY, 10, eyeHeight, FirebaseVisionFaceDetector.EYE)
        val noseBottom = top + (height * noseRatio).toInt()
        fill(pixels, centerX + noseDx - 3, noseBottom - 6, 6, 6, FirebaseVisionFaceDetector.NOSE)
        fill(pixels, centerX - mouthWidth / 2, top + height * 80 / 100, mouthWidth, 4, FirebaseVisionFaceDetector.MOUTH)
        return bitmap(pixels)
    }

    fun empty(): Bitmap = bitmap(IntArray(WIDTH * HEIGHT))

    fun twoFaces(): Bitmap {
        val pixels = IntArray(WIDTH * HEIGHT)
        fill(pixels, 10, 10, 60, 80, SKIN)
        fill(pixels, 120, 10, 60, 80, SKIN)
        return bitmap(pixels)
    }

    private fun fill(pixels: IntArray, left: Int, top: Int, width: Int, height: Int, colour: Int) {
        for (y in top until top + height) for (x in left until left + width) {
            if (x in 0 until WIDTH && y in 0 until HEIGHT) pixels[y * WIDTH + x] = colour
        }
    }

    private fun bitmap(pixels: IntArray) = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
    }
}
