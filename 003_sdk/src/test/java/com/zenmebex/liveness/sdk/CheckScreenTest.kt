package com.zenmebex.liveness.sdk

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.OzLivenessSDK.OzAction
import com.zenmebex.liveness.sdk.screens.ActionActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CheckScreenTest {

    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    private fun start(vararg actions: OzAction): ActionActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = OzLivenessSDK.createStartIntent(host, actions.toList())
        val activity = Robolectric.buildActivity(ActionActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun ActionActivity.feed(frame: Bitmap, millis: Long = 1000) {
        for (step in 0 until millis / 100) {
            consumeImageForAnalyze(FirebaseVisionImage.fromBitmap(frame))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun smileAndBlinkGiveOneVideoEach() {
        val activity = start(OzAction.Smile, OzAction.EyeBlink)
        activity.feed(Frames.face(), 1500)
        activity.feed(Frames.face(mouthWidth = 60), 3000)
        activity.feed(Frames.face(), 1500)
        activity.feed(Frames.face(eyeHeight = 1), 3000)

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val media = OzLivenessSDK.getResultFromIntent(shadow.resultIntent)!!
        assertEquals(listOf("video_selfie_smile", "video_selfie_eyes"), media.map { it.tag!!.value })
    }
}
