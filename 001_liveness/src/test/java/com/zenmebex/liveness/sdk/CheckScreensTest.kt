/*
 * Drives both check screens under Robolectric with synthetic face frames, then asserts result
 * codes, tags, file names, hints and error texts. The current screen is started through
 * OzLivenessSDK.createStartIntent and read back from its activity result. The deprecated screen is
 * set up through static OzLivenessSDK fields and read back from them. Frames are fed at 100 ms
 * steps while the main looper is advanced, so timers in the actions fire as they would in real
 * time.
 */
package com.zenmebex.liveness.sdk

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.frames.Frames
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.customization.OzCustomization
import com.zenmebex.liveness.sdk.utility.enums.Action
import com.zenmebex.liveness.sdk.utility.enums.OzLocale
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

    /**
     * Grants the permissions before each test, so both screens start without asking.
     */
    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE
        )
    }

    /**
     * Sends millis / 100 frames, each followed by 100 ms of looper time. For example, 1500 gives
     * 15 frames over 1.5 s. Values under 100 send nothing.
     */
    private fun feed(analyze: (FirebaseVisionImage) -> Unit, frame: Bitmap, millis: Long) {
        for (step in 0 until millis / 100) {
            analyze(FirebaseVisionImage.fromBitmap(frame))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    private fun startCheck(
        vararg actions: OzAction, attempts: Int = 5, customization: OzCustomization = OzCustomization(),
        errorHandler: OzLivenessSDK.ErrorHandler? = null
    ): OldActionActivity {
        // Only serves as the caller activity that createStartIntent needs.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The same number is used for the per-action and total attempt limits.
        val intent = OzLivenessSDK.createStartIntent(host, actions.toList(), attempts, attempts, false, errorHandler, customization)
        return Robolectric.buildActivity(OldActionActivity::class.java, intent).setup().get()
    }

    @Test
    fun checkScreenReturnsOneVideoPerAction() {
        val activity = startCheck(OzAction.Smile, OzAction.HeadLeft, OzAction.HeadRight)
        // Each action gets a neutral face for 1.5 s to start it, then the action's frame for 3 s.
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        feed(activity::consumeImageForAnalyze, Frames.face(mouthWidth = 60), 3000)
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        feed(activity::consumeImageForAnalyze, Frames.face(noseDx = -30), 3000)
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        feed(activity::consumeImageForAnalyze, Frames.face(noseDx = 30), 3000)

        val shadow = shadowOf(activity)
        assertEquals(ResultCode.SUCCESS.value, shadow.resultCode)
        // HeadLeft comes back tagged right and HeadRight tagged left, through the mirrored
        // workarounds.
        assertEquals(listOf("video_selfie_smile", "video_selfie_right", "video_selfie_left"),
            OzLivenessSDK.getResultFromIntent(shadow.resultIntent)!!.map { it.tag!!.value })
    }

    @Test
    fun checkScreenAppliesLocaleAndCustomizationAndReportsExhaustedAttempts() {
        val customization = OzCustomization().apply { ozCenterHintCustomization.textColor = Color.BLUE }
        // Set before start and cleared right after; the screen keeps Russian because it reads the
        // locale when its context attaches.
        OzLivenessSDK.locale = OzLocale.RU
        val activity = startCheck(OzAction.EyeBlink, attempts = 1, customization = customization)
        OzLivenessSDK.locale = null
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)
        val hint = activity.findViewById<TextView>(R.id.textViewShortHintOzSDK)
        // The blink hint in Russian, in the customized colour.
        assertEquals("Моргните", hint.text.toString())
        assertEquals(Color.BLUE, hint.currentTextColor)
        // Eyes that the detector can't classify are no blink.
        feed(activity::consumeImageForAnalyze, Frames.face(eyeHeight = 0), 5000)

        val shadow = shadowOf(activity)
        // With attempts set to 1, the first failed blink ends the check.
        assertEquals(ResultCode.ATTEMPTS_EXHAUSTED.value, shadow.resultCode)
        assertEquals("Количество попыток исчерпано", OzLivenessSDK.getErrorFromIntent(shadow.resultIntent))
    }

    @Test
    fun frameAnalysisErrorReachesTheHostsHandler() {
        val heard = mutableListOf<Throwable>()
        // The screen holds the handler weakly; the host keeps it.
        val handler = object : OzLivenessSDK.ErrorHandler {
            override fun onError(throwable: Throwable) { heard.add(throwable) }
        }
        val activity = startCheck(OzAction.Smile, errorHandler = handler)
        // A null bitmap makes analysis fail, which must reach the handler exactly once.
        activity.consumeImageForAnalyze(FirebaseVisionImage.fromBitmap(null))
        assertEquals(1, heard.size)
        assertEquals(ResultCode.ERROR.value, shadowOf(activity).resultCode)
    }

    /** Starts the deprecated screen; Robolectric renders nothing, so each frame first draws the oval as the display would. */
    @Suppress("DEPRECATION")
    private fun startDeprecatedScreen(vararg actions: Action): Pair<CameraActivity, (FirebaseVisionImage) -> Unit> {
        // The deprecated screen reads its actions from this static field in onCreate.
        OzLivenessSDK.actions = arrayListOf(*actions)
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val oval = activity.findViewById<View>(R.id.ovalViewOzSDK)
        // The canvas matches the oval view's size.
        val screen = Canvas(Bitmap.createBitmap(oval.width, oval.height, Bitmap.Config.ARGB_8888))
        return activity to { image: FirebaseVisionImage -> oval.draw(screen); activity.analyzeImage(image) }
    }

    @Test
    fun deprecatedScreenRunsEveryActionAndWritesTheDeprecatedResults() {
        // Runs every Action in declaration order, which is also the expected order of results.
        val (_, analyze) = startDeprecatedScreen(*Action.values())
        val face = Frames.face(width = 175)
        // Pairs a start frame with a performing frame for each action. Zoom-in goes from width 125
        // to 175, a ratio of 1.4, and zoom-out from 175 to 120, about 1.46; both are above 1.3.
        val steps = mapOf(
            Action.ZoomIn to (Frames.face(width = 125) to face),
            Action.ZoomOut to (face to Frames.face(width = 120)),
            Action.Smile to (face to Frames.face(width = 175, mouthWidth = 120)),
            Action.EyeBlink to (face to Frames.face(width = 175, eyeHeight = 1)),
            Action.Scan to (face to face),
            Action.HeadUp to (face to Frames.face(width = 175, noseRatio = 0.45f)),
            Action.HeadDown to (face to Frames.face(width = 175, noseRatio = 0.7f)),
            Action.HeadRight to (face to Frames.face(width = 175, noseDx = -40)),
            Action.HeadLeft to (face to Frames.face(width = 175, noseDx = 40))
        )
        // Each action gets 6 s: 1.5 s to place the face and 4.5 s to perform.
        for (action in Action.values()) {
            feed(analyze, steps.getValue(action).first, 1500)
            feed(analyze, steps.getValue(action).second, 4500)
        }

        assertEquals(ResultCode.SUCCESS, OzLivenessSDK.resultStatus)
        // Tags follow the queue order; HeadUp's tag ends in "high".
        assertEquals(
            listOf("zoom_in", "zoom_out", "smile", "eyes", "scan", "high", "down", "right", "left"),
            OzLivenessSDK.ozMediaResponse!!.map { it.tag!!.value.removePrefix("video_selfie_") }
        )
        // Scan's file name is lower case, unlike the others.
        assertEquals(
            listOf("ZoomIn", "ZoomOut", "Smile", "EyeBlink", "scan", "HeadUp", "HeadDown", "HeadRight", "HeadLeft").map { "$it.mp4" },
            OzLivenessSDK.ozDataResponse!!.map { it.videoFile.name }
        )
    }

    @Test
    fun deprecatedScreenPlacesTheFaceBeforeStarting() {
        // Two attempts per action; it is reset at the end so other tests keep the default.
        OzLivenessSDK.singleCount = 2
        val (activity, analyze) = startDeprecatedScreen(Action.Smile)
        // Each frame is fed once, for 100 ms, and then the short hint is checked. The hints cover
        // a face that is off-centre, too small, turned or smiling, a second face, and finally a
        // placed face.
        val hints = listOf(
            Frames.face(width = 160, centerX = 75) to "Put your face in the centre of the frame",
            Frames.face(width = 100) to "Move closer",
            Frames.face(width = 175, noseDx = 25) to "Look straight at the camera",
            Frames.face(width = 175, mouthWidth = 120) to "Do not smile",
            Frames.twoFaces() to "Put your face in the centre of the frame",
            Frames.face(width = 175) to "Face is in the frame"
        )
        for ((frame, hint) in hints) {
            feed(analyze, frame, 100)
            assertEquals(hint, activity.findViewById<TextView>(R.id.textViewShortHintOzSDK).text.toString())
        }
        // A placed face that never smiles for 13 s uses up both attempts.
        feed(analyze, Frames.face(width = 175), 13000)
        assertEquals(ResultCode.ATTEMPTS_EXHAUSTED, OzLivenessSDK.resultStatus)
        OzLivenessSDK.singleCount = null
    }

    @Test
    fun deprecatedBlinkNeedsEyesTheDetectorCanRead() {
        OzLivenessSDK.singleCount = 1
        // Preset to SUCCESS, so the assertion proves the screen overwrote it.
        OzLivenessSDK.resultStatus = ResultCode.SUCCESS
        val (_, analyze) = startDeprecatedScreen(Action.EyeBlink)
        feed(analyze, Frames.face(width = 175), 1500)
        // Eyes with zero height for 7 s never count as a blink, so the single attempt runs out.
        feed(analyze, Frames.face(width = 175, eyeHeight = 0), 7000)
        assertEquals(ResultCode.ATTEMPTS_EXHAUSTED, OzLivenessSDK.resultStatus)
        OzLivenessSDK.singleCount = null
    }
}
