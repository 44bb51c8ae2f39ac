/*
 * Requests and checks the camera, internet and network-state permissions for a CameraActivity on
 * Android 6.0 and later.
 */
package com.zenmebex.liveness.sdk.utility.managers

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import com.zenmebex.liveness.sdk.activity.CameraActivity

@Suppress("UNUSED")
@Deprecated("")
internal class PermissionsManager {

    companion object {

        /**
         * A single shared list, so checkRunTimePermission asks for all three permissions together.
         */
        private val permissionArrays = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE)

        /**
         * Passed as the request code so that the permission result can be matched to this request.
         */
        internal const val MY_PERMISSIONS_REQUEST = 1

        internal fun checkRunTimePermission(context: CameraActivity) {
            // Below API 23, permissions are granted at install time, so nothing is requested here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                context.requestPermissions(permissionArrays, MY_PERMISSIONS_REQUEST)
        }

        internal fun checkCameraPermission(context: CameraActivity): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Returns true only when all three permissions are granted; any single denial
                // returns false.
                context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
            } else
                true
        }
    }
}
