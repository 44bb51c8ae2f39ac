/*
 * Starts the camera preview on the owning activity once the TextureView's surface is available,
 * and passes any exception to the activity's onError; size changes and frame updates are ignored.
 */
package com.zenmebex.liveness.sdk.screens

import android.graphics.SurfaceTexture
import android.view.TextureView

class OldActionSurfaceTextureListener(private val activity: OldActionActivity) :
    TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        try {
            activity.setCameraPreview()
        } catch (exception: Exception) {
            activity.onError(exception)
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the surface texture itself after this call.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }
}
