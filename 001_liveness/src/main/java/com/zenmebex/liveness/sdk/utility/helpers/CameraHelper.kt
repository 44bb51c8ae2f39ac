/*
 * Selects the camera and frame sizes for the legacy android.hardware.Camera API. It opens the
 * front-facing camera, picks a 4:3 recording size and a preview size, and reports whether width
 * and height must be swapped for a given rotation. Every function is a stateless companion member.
 * The video and preview choosers fall back to 640x480 when given null or when nothing qualifies.
 */
package com.zenmebex.liveness.sdk.utility.helpers

import android.hardware.Camera
import android.util.Log
import android.util.Size
import android.view.Surface
import kotlin.math.abs

internal class CameraHelper {

    companion object {

        internal fun getCameraInstance(): Camera? {
            // Any exception thrown by Camera.open is turned into null, so callers must handle a
            // missing camera.
            return try {
                Camera.open(openFrontFacingCamera())
            } catch (e: Exception) {
                null
            }
        }

        // Falls back to camera 0 when no front-facing camera is found
        private fun openFrontFacingCamera(): Int {
            var cameraId = 0
            val numberOfCameras = Camera.getNumberOfCameras()
            val cameraInfo = Camera.CameraInfo()
            for (i in 0 until numberOfCameras) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i
                    break
                }else {
                    // This logs once for each non-front camera checked before a front one is
                    // found, not just when none exists.
                    Log.i("CameraInfo", "Front camera is not available.")
                }
            }
            return cameraId
        }

        /**
         * Keeps only sizes whose float ratio is exactly 4/3 and whose area is strictly below
         * 1280*960, then takes the largest. For example, 1280x960 itself is rejected, so 960x720
         * wins if the camera offers it.
         */
        internal fun getOptimalVideoSize(supportedCameraSizes: Array<Size>?): Size? {
            val maxSizeInPixels = 1280 * 960
            if (supportedCameraSizes != null) {
                return supportedCameraSizes
                    .map { it to it.height * it.width }
                    .filter { it.first.width.toFloat() / it.first.height == 4F / 3 }
                    .filter { it.second < maxSizeInPixels }
                    .maxBy { it.second }
                    ?.first ?: Size(640, 480)
            } else {
                return Size(640, 480)
            }
        }

        internal fun getOptimalPreviewSize(supportedCameraSizes: Array<Size>?, screenWidth: Int, screenHeight: Int): Size {

            val desiredAspectRatio: Float = 4F / 3
            val displayAreaInPixels = screenWidth * screenHeight
            fun Size.aspectRatioInvert(): Double {
                val aspectRatio = width.toDouble() / height
                return if (aspectRatio < 1) 1 / aspectRatio else aspectRatio
            }

            if (supportedCameraSizes != null) {

                // Splits the sizes by whether their pixel area is strictly greater than the screen
                // area. A 1920x1080 size on a 1080x1920 screen has an equal area, so it lands in
                // the false group.
                val screenSizeFilter: Map<Boolean, List<Pair<Size, Int>>> = supportedCameraSizes
                    .map { it to it.height * it.width }
                    .groupBy {
                        it.second > displayAreaInPixels
                    }

                // Takes the three smallest sizes above the screen area.
                val closeToScreenSize: List<Pair<Size, Int>> = (screenSizeFilter[true] ?: listOf())
                    .sortedBy { (_, square) -> square }
                    .take(3)

                // Takes the three largest sizes at or below the screen area.
                val biggerThanScreenSize: List<Pair<Size, Int>> = (screenSizeFilter[false] ?: listOf())
                    .sortedBy { (_, square) -> square }
                    .takeLast(3)

                // Picks the candidate whose orientation-independent ratio is nearest 4/3. sortedBy
                // is stable, so on a tie the above-screen candidates, listed first, win.
                val size: Pair<Size, Int>? = (closeToScreenSize + biggerThanScreenSize)
                    .sortedBy { (size, _) -> abs(size.aspectRatioInvert() - desiredAspectRatio) }
                    .firstOrNull()

                return size?.first ?: Size(640, 480)
            } else {
                return Size(640, 480)
            }
        }

        internal fun getMinimalAnalyzedSize(desiredAspectRatio: Float): Size {
            return Size(320,240)
        }

        /**
         * Returns true when the sensor is a quarter turn off the display rotation. For example,
         * sensor 90 with ROTATION_0 needs a swap. Any other sensor value gives false.
         */
        fun needSwapDimensions(sensorOrientation: Int, displayRotation: Int): Boolean {
            return when (displayRotation) {
                Surface.ROTATION_0, Surface.ROTATION_180 ->
                    sensorOrientation == 90 || sensorOrientation == 270
                Surface.ROTATION_90, Surface.ROTATION_270 ->
                    sensorOrientation == 0 || sensorOrientation == 180
                else -> false
            }
        }
    }
}
