package com.zenmebex.liveness.sdk

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.frames.Frames
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.Action
import com.zenmebex.liveness.sdk.utility.enums.ResultCode
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK.OzAction
import com.zenmebex.liveness.sdk2.screen.OldActionActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CheckScreensTest {

    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE
        )
    }

    private fun feed(analyze: (FirebaseVisionImage) -> Unit, frame: Bitmap, millis: Long) {
        for (step in 0 until millis / 100) {
            analyze(FirebaseVisionImage.fromBitmap(frame))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    private fun startCheck(vararg actions: OzAction, attempts: Int = 5): OldActionActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = OzLivenessSDK.createStartIntent(host, actions.toList(), attempts, attempts, false)
        return Robolectric.buildActivity(OldActionActivity::class.java, intent).setup().get()
    }

    @Test
    fun checkScreenReturnsOneVideoPerAction() {
        val activity = startCheck(OzAction.Smile, OzAction.HeadLeft)
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        feed(activity::consumeImageForAnalyze, Frames.face(mouthWidth = 60), 3000)
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        feed(activity::consumeImageForAnalyze, Frames.face(noseDx = -30), 3000)

        val shadow = shadowOf(activity)
        assertEquals(ResultCode.SUCCESS.value, shadow.resultCode)
        assertEquals(listOf("video_selfie_smile", "video_selfie_right"),
            OzLivenessSDK.getResultFromIntent(shadow.resultIntent)!!.map { it.tag!!.value })
    }

    @Test
    fun checkScreenReportsExhaustedAttempts() {
        val activity = startCheck(OzAction.EyeBlink, attempts = 1)
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        assertEquals("Blink", activity.findViewById<TextView>(R.id.textViewShortHintOzSDK).text.toString())
        feed(activity::consumeImageForAnalyze, Frames.face(), 5000)

        val shadow = shadowOf(activity)
        assertEquals(ResultCode.ATTEMPTS_EXHAUSTED.value, shadow.resultCode)
        assertEquals("The number of attempts is exhausted", OzLivenessSDK.getErrorFromIntent(shadow.resultIntent))
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedScreenWritesTheDeprecatedResults() {
        OzLivenessSDK.actions = arrayListOf(Action.Smile, Action.HeadUp)
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val wide = 170
        // Robolectric renders nothing, so the test draws the oval as the display would.
        val oval = activity.findViewById<View>(R.id.ovalViewOzSDK)
        val screen = Canvas(Bitmap.createBitmap(oval.width, oval.height, Bitmap.Config.ARGB_8888))
        val analyze = { image: FirebaseVisionImage -> oval.draw(screen); activity.analyzeImage(image) }
        feed(analyze, Frames.face(width = wide), 1500)
        feed(analyze, Frames.face(width = wide, mouthWidth = 120), 4000)
        feed(analyze, Frames.face(width = wide), 1500)
        feed(analyze, Frames.face(width = wide, noseRatio = 0.45f), 4000)

        assertEquals(ResultCode.SUCCESS, OzLivenessSDK.resultStatus)
        assertEquals(listOf("video_selfie_smile", "video_selfie_high"), OzLivenessSDK.ozMediaResponse!!.map { it.tag!!.value })
        assertEquals(2, OzLivenessSDK.ozDataResponse!!.size)
    }
}
