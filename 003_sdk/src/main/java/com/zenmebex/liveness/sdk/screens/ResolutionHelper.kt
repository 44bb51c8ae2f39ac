/*
 * Chooses camera frame sizes from a device's supported sizes: one for video recording, two
 * variants for preview, plus a fixed minimum analysis size and a check for whether width and
 * height must be swapped. The video choice logs the device and its sizes, then keeps exact 4:3
 * sizes under 1280*960 pixels and takes the largest. The preview choices gather candidates around
 * the screen's pixel area and pick the one nearest 4:3, whatever its orientation. Each size method
 * returns 640x480 when the input is null or nothing qualifies.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.Context
import android.util.Size
import android.view.Surface
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.Info
import kotlin.math.abs

object ResolutionHelper {

    internal val devicesWithCorruptedCamera = listOf("HWMRD-M1")

    internal fun getOptimalVideoSize(context: Context, supportedCameraSizes: Array<Size>?): Size? {
        val buildNumberInfo = "${Info.manufacturer} ${Info.model} ${Info.buildNumber}"
        OzLoggerImpl.log("OzLivenessSDK","Device $buildNumberInfo")
        OzLoggerImpl.log("OzLivenessSDK","Camera resolutions: ")
        supportedCameraSizes?.forEach { OzLoggerImpl.log("OzLivenessSDK","  $it") }
        // The ratio test is exact float equality. Example: from 1280x960 (area not below the
        // limit), 1024x768 and 1920x1080 (not 4:3), the result is 1024x768.
        return supportedCameraSizes?.map { it to it.height * it.width }
            ?.filter { (size, _) -> (size.width.toFloat() / size.height.toFloat()) == 4 / 3f }
            ?.filter { it.second < 1280*960 }
            ?.maxByOrNull { it.second }
            ?.first ?: Size(640, 480)
    }

    // Takes up to three sizes on each side of the display area and picks the one closest to 4:3
    internal fun getOptimalPreviewSize(supportedCameraSizes: Array<Size>?, screenWidth: Int,
                                       screenHeight: Int): Size {
        val ratio = 4 / 3f
        val displayArea = screenWidth*screenHeight
        return supportedCameraSizes?.map { it to it.height * it.width }
            ?.groupBy{ it.second > displayArea }
            ?.let { data ->
                val smallOnes = data[true].orEmpty().sortedBy { it.second }.take(3)
                // The true group holds sizes with more pixels than the screen, and its three
                // smallest are kept. The false group holds sizes at or below the screen area, and
                // its three largest are kept.
                val largeOnes = data[false].orEmpty().sortedBy { it.second }.takeLast(3)
                (smallOnes + largeOnes)
                    .sortedBy { ratioDifference(it, ratio) }
                    .firstOrNull()
            }?.first
            ?: Size(640, 480)
    }

    internal fun getOptimalPreviewSize2(supportedCameraSizes: Array<Size>?, screenWidth: Int,
                                       screenHeight: Int): Size {
        // These two sizes win outright when supported, before any area or ratio scoring.
        if (supportedCameraSizes?.contains(Size(960, 720)) == true) return Size(960, 720)
        if (supportedCameraSizes?.contains(Size(720, 480)) == true) return Size(720, 480)
        val ratio = 4 / 3f
        val displayArea = screenWidth*screenHeight
        return supportedCameraSizes?.map { it to it.height * it.width }
            ?.groupBy{ it.second > displayArea }
            ?.let { data ->
                val smallOnes = data[true].orEmpty().sortedBy { it.second }.take(3)
                val largeOnes = data[false].orEmpty().sortedBy { it.second }.takeLast(3)
                (smallOnes + largeOnes)
                    .sortedBy { ratioDifference(it, ratio) }
                    .firstOrNull()
            }?.first
            ?: Size(640, 480)
    }

    internal fun getMinimalAnalyzedSize(): Size {
        return Size(320, 240)
    }

    /**
     * Returns true when the sensor sits a quarter turn from the display. Unknown rotation or
     * orientation values give false.
     */
    internal fun needSwapDimensions(sensorOrientation: Int, displayRotation: Int): Boolean {
        return when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 ->
                when (sensorOrientation) {
                    90, 270 -> true
                    else -> false
                }
            Surface.ROTATION_90, Surface.ROTATION_270 ->
                when (sensorOrientation) {
                    0, 180 -> true
                    else -> false
                }
            else -> false
        }
    }

    private fun ratioDifference(size: Pair<Size, Int>, ratio: Float): Double {
        val portraitRatio = size.first.width.toDouble() / size.first.height.toDouble()
        // Inverting ratios below 1 makes 720x960 score 0, just like 960x720. 1920x1080 scores
        // 1.778 - 1.333 = 0.444.
        return abs((if (portraitRatio < 1) 1 / portraitRatio else portraitRatio) - ratio)
    }
}
