package com.zenmebex.liveness.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The host's side of a check: grants the camera, builds the start intent through the facade and
 * starts the screen it names.
 */
fun startCheck(vararg actions: OzLivenessSDK.OzAction, attempts: Int = 5, debug: Boolean = false): Activity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    val intent = OzLivenessSDK.createStartIntent(host, actions.toList(), attempts, attempts, debug)
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
}

/** Hands the frame to the face analysis every 100 ms of the main looper's clock, for [millis]. */
fun feed(analyze: (FirebaseVisionImage) -> Unit, frame: Bitmap, millis: Long = 1000) {
    for (step in 0 until millis / 100) {
        analyze(FirebaseVisionImage.fromBitmap(frame))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }
}

val Activity.result: Pair<Int, Intent?> get() = shadowOf(this).resultCode to shadowOf(this).resultIntent
