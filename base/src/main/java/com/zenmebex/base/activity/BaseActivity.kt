package com.zenmebex.base.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast

abstract class BaseActivity : Activity() {

    private var onPermissionsGranted: (() -> Unit)? = null
    private var onPermissionsDenied: (() -> Unit)? = null

    /**
     * Runs onGranted at once when every permission is held; else asks for them and runs onGranted
     * or onDenied when the answer comes.
     */
    fun runAfterPermissionsGranted(permissions: List<String>, onGranted: () -> Unit, onDenied: () -> Unit) {
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            onGranted()
        } else {
            onPermissionsGranted = onGranted
            onPermissionsDenied = onDenied
            requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST) return
        val callback = if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted
        } else {
            onPermissionsDenied
        }
        onPermissionsGranted = null
        onPermissionsDenied = null
        callback?.invoke()
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val PERMISSIONS_REQUEST = 7001
    }
}
