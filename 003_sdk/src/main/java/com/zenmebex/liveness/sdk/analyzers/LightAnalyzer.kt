/*
 * Watches camera bitmaps for low light and calls the listener once with true after more than two
 * dark frames in a row. Each accepted bitmap is averaged to one RGB colour and turned into a luma
 * value. The busy flag drops frames while one is being processed. The triggered flag is a latch
 * that stops all further analysis once it is set.
 */
package com.zenmebex.liveness.sdk.analyzers

import android.graphics.Bitmap
import android.graphics.Color
import com.zenmebex.base.analyze.Analyzer
import com.zenmebex.base.utils.runAsync

internal class LightAnalyzer(
        private val lightListener: (Boolean) -> Unit
) : Analyzer<Bitmap> {

    override var prepared = true

    override fun info() = ""

    /**
     * The luma cutoff is on the 0–255 channel scale. Values at or below 65 count as dark.
     */
    private val lowLevel = 65
    /**
     * This counts consecutive dark frames, and a bright frame resets it to 0.
     */
    private var count = 0

    var triggered = false
    private var busy = false
    override fun analyzeData(data: Bitmap) {
        if (busy || triggered) {
            return
        }

        busy = true

        var luma: Double

        runAsync({
            // Get average bitmap pixel color
            val averageColor = data.getAverageColor()
            // These are the standard Rec. 601 luma weights for red, green and blue.
            luma = 0.299 * averageColor[0] + 0.587 * averageColor[1] + 0.114 * averageColor[2]

            if (luma > lowLevel) {
                count = 0
            } else {
                count += 1
            }

        }, {
            // For lumas of 50, 60 and 40, count goes 1, 2, 3, so the third dark frame triggers. A
            // reading of 70 in between would reset the run.
            if (!triggered && count > 2) {
                triggered = true
                lightListener.invoke(true)
            }
            busy = false
        })
    }

    private var redBucket = 0L
    private var greenBucket = 0L
    private var blueBucket = 0L
    private var pixel = 0
    private var pixelCount = 0

    /**
     * The channel sums are held in Longs and then divided by the pixel count. The results are
     * channel means in the range 0–255.
     */
    private fun Bitmap.getAverageColor(): IntArray {
        redBucket = 0
        greenBucket = 0
        blueBucket = 0

        // Iterate through all the pixels adding the individual RGB values into 3 buckets
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixel = getPixel(x, y)

                redBucket += Color.red(pixel)
                greenBucket += Color.green(pixel)
                blueBucket += Color.blue(pixel)
            }
        }
        // Calculate the average of each RGB channel
        pixelCount = width * height
        return intArrayOf(
                (redBucket / pixelCount).toInt(),
                (greenBucket / pixelCount).toInt(),
                (blueBucket / pixelCount).toInt()
        )
    }
}
