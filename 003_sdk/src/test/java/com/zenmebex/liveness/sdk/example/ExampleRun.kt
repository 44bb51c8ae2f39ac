package com.zenmebex.liveness.sdk.example

import android.Manifest
import android.content.Intent
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.frames.Frames
import com.zenmebex.frames.awaitUntil
import com.zenmebex.liveness.sdk.screens.ActionActivity
import com.zenmebex.stubs.server.AnalysisServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs the example host under Robolectric against the analysis server stand-in, with a user in
 * front of the camera played by painted frames: still, smiling, still, blinking.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val server = AnalysisServer(0, mapOf("demo@example.com" to "demo")).apply { start() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val start = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
            .putExtra("url", server.url()).putExtra("email", "demo@example.com").putExtra("password", "demo")
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, start).setup().get()
        awaitUntil { shadowOf(host).peekNextStartedActivityForResult() != null }

        val check = Robolectric.buildActivity(ActionActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        ShadowLooper.idleMainLooper()
        for ((frame, millis) in listOf(Frames.face() to 1500L, Frames.face(mouthWidth = 60) to 3000L, Frames.face() to 1500L, Frames.face(eyeHeight = 1) to 3000L)) {
            repeat((millis / 100).toInt()) {
                check.consumeImageForAnalyze(FirebaseVisionImage.fromBitmap(frame))
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            }
        }
        shadowOf(host).receiveResult(check.intent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        awaitUntil { host.done }
        server.stop()
    }
}
