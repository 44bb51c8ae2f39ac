/*
 * Drives the liveness check screens under Robolectric by feeding painted face frames and reading
 * back hints, dialogs, started activities, and the result code and intent. Before each test the
 * language override is cleared and the SDK's preferences are wiped, so nothing one test persists,
 * such as the fallback choice, steers a later one. check() starts a screen and expects the regular
 * ActionActivity. Tests move time with the feed helper, the main looper and, in places,
 * Thread.sleep.
 */
package com.zenmebex.liveness.sdk

import com.zenmebex.frames.Frames
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.OzLivenessSDK.OzAction
import com.zenmebex.liveness.sdk.screens.ActionActivity
import com.zenmebex.liveness.sdk.screens.OldActionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckScreenTest {

    @Before
    fun reset() {
        OzLivenessSDK.localizationCode = null
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zenmebex.liveness.sdk", 0).edit().clear().commit()
    }

    /**
     * Hands frame and a duration to feed, with the screen's consumeImageForAnalyze as the
     * consumer; the default is 1000 ms.
     */
    private fun ActionActivity.feed(frame: Bitmap, millis: Long = 1000) = feed(::consumeImageForAnalyze, frame, millis)

    private fun ActionActivity.hint() = findViewById<TextView>(R.id.centerHint).text.toString()

    /**
     * The cast throws if startCheck gave back another screen, so tests using this expect the
     * regular one.
     */
    private fun check(vararg actions: OzAction, attempts: Int = 5, debug: Boolean = false) =
        startCheck(*actions, attempts = attempts, debug = debug) as ActionActivity

    @Test
    fun everyActionCompletesWithOneVideo() {
        val activity = check(*OzAction.values())
        val neutral = Frames.face()
        val performed = mapOf(
            OzAction.Smile to Frames.face(mouthWidth = 60),
            OzAction.EyeBlink to Frames.face(eyeHeight = 1),
            OzAction.HeadUp to Frames.face(noseRatio = 0.45f),
            OzAction.HeadDown to Frames.face(noseRatio = 0.7f),
            OzAction.HeadLeft to Frames.face(noseDx = 30),
            OzAction.HeadRight to Frames.face(noseDx = -30),
            OzAction.ZoomIn to neutral,
            OzAction.ZoomOut to Frames.face(width = 80),
            OzAction.Scan to neutral,
            OzAction.Blank to Frames.face(width = 114)
        )
        for (action in OzAction.values()) {
            // ZoomIn starts from width 80 and ends on the neutral face, ZoomOut the reverse; Blank
            // is prepared and performed at width 114.
            val prepared = when (action) {
                OzAction.ZoomIn -> Frames.face(width = 80)
                OzAction.Blank -> Frames.face(width = 114)
                else -> neutral
            }
            // 1500 ms of the prepared face, then 4500 ms performing, per action.
            activity.feed(prepared, 1500)
            activity.feed(performed.getValue(action), 4500)
        }
        val (code, intent) = activity.result
        assertEquals(Activity.RESULT_OK, code)
        // One video per action in action order; e.g. HeadUp's tag, less its prefix, is "high".
        assertEquals(
            listOf("smile", "eyes", "high", "down", "left", "right", "zoom_in", "zoom_out", "scan", "blank"),
            OzLivenessSDK.getResultFromIntent(intent)!!.map { it.tag!!.value.removePrefix("video_selfie_") }
        )
    }

    @Test
    fun actionWaitsForItsMovementAndRestartsWhenTheFaceLeaves() {
        val activity = check(OzAction.HeadLeft)
        while (activity.hint() != "Turn your head left") activity.feed(Frames.face(), 100)
        // The face leaves right after the start; frames go on for longer than the no-image
        // watchdog of the disposed action waits.
        activity.feed(Frames.empty(), 100)
        assertEquals("Put your face in the centre of the frame", activity.hint())
        // Twenty rounds of 100 ms fed plus 100 ms slept, about two seconds of real time.
        repeat(20) {
            activity.feed(Frames.face(), 100)
            Thread.sleep(100)
        }
        assertEquals("Turn your head left", activity.hint())
        // RESULT_CANCELED is the Activity default, so no result has been set yet and no other
        // screen was started: the disposed action left nothing behind.
        assertEquals(Activity.RESULT_CANCELED, activity.result.first)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        activity.feed(Frames.face(noseDx = 30), 4000)
        // The restarted action finishes with exactly one video.
        assertEquals(1, OzLivenessSDK.getResultFromIntent(activity.result.second)!!.size)
    }

    @Test
    fun preparingHintsFollowTheFace() {
        val activity = check(OzAction.Smile)
        val hints = listOf(
            Frames.face(centerX = 60) to "Put your face in the centre of the frame",
            Frames.face(width = 90) to "Move closer",
            Frames.face(width = 190) to "Move away",
            Frames.face(noseDx = 20) to "Look straight at the camera",
            Frames.face(eyeHeight = 1) to "Open your eyes wide",
            Frames.face(mouthWidth = 60) to "Do not smile",
            Frames.twoFaces() to "There is more than one face in the frame",
            Frames.face() to "Face is in the frame"
        )
        // The hint is read right after each 100 ms frame, so each condition must show its hint at
        // once; the final neutral face gives the ready hint.
        for ((frame, hint) in hints) {
            activity.feed(frame, 100)
            assertEquals(hint, activity.hint())
        }
    }

    @Test
    fun timeoutAsksToRetryUntilAttemptsAreExhausted() {
        // Two attempts: each round times out into a dialog whose positive button retries, and
        // after the second timeout the result is ATTEMPTS_EXHAUSTED_ERROR.
        val activity = check(OzAction.EyeBlink, attempts = 2)
        repeat(2) {
            activity.feed(Frames.face(), 1500)
            // Eyes that the detector can't classify are no blink.
            activity.feed(Frames.face(eyeHeight = 0), 5000)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("The action was not recognised", shadowOf(dialog).title)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        val (code, intent) = activity.result
        assertEquals(OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR, code)
        assertEquals("The number of attempts is exhausted", OzLivenessSDK.getErrorFromIntent(intent))
    }

    @Test
    fun closeButtonAndDebugToggle() {
        val activity = check(OzAction.Smile, debug = true)
        // With debug allowed, tapping the version text shows the log and a toast.
        activity.findViewById<View>(R.id.versionText).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logText).visibility)
        assertEquals("Debug Visualization", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.close).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, activity.result.first)
    }

    @Test
    fun hostCancelClosesTheScreen() {
        val activity = check(OzAction.Smile)
        // cancelLiveness reaches the screen only through OzLivenessSDK.currentLivenessCancelable,
        // so this shows the screen registered itself there; the looper then runs the close.
        OzLivenessSDK.cancelLiveness()
        ShadowLooper.idleMainLooper()
        assertEquals(OzLivenessResultCode.FORCE_CLOSED, activity.result.first)
    }

    @Test
    fun framesThatStopAfterTheStartSwitchToTheFallbackScreen() {
        val activity = check(OzAction.Smile)
        // One second of frames, then three seconds of real time with none, after which the screen
        // starts OldActionActivity.
        activity.feed(Frames.face(), 1000)
        Thread.sleep(3000)
        ShadowLooper.idleMainLooper()
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(OldActionActivity::class.java.name, next.intent.component!!.className)
        // A fresh host's createStartIntent also picks OldActionActivity, so the switch was
        // persisted.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(OldActionActivity::class.java.name,
            OzLivenessSDK.createStartIntent(host, listOf(OzAction.Smile)).component!!.className)
    }

    @Test
    fun frameAnalysisErrorEndsTheCheckWithItsMessage() {
        val activity = check(OzAction.Smile)
        // An image from a null bitmap makes frame analysis fail; the screen ends with ERROR and an
        // "Unknown error" message.
        activity.consumeImageForAnalyze(FirebaseVisionImage.fromBitmap(null))
        val (code, intent) = activity.result
        assertEquals(OzLivenessResultCode.ERROR, code)
        assertTrue(OzLivenessSDK.getErrorFromIntent(intent)!!.startsWith("Unknown error"))
    }

    @Test
    fun noActionsOrRefusedCameraEndTheScreen() {
        assertEquals(OzLivenessResultCode.NO_ACTIONS_ERROR, startCheck().result.first)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The screen is built from createStartIntent's intent so that its own permission request
        // can be answered below.
        val screen = Robolectric.buildActivity(ActionActivity::class.java,
            OzLivenessSDK.createStartIntent(host, listOf(OzAction.Smile))).setup()
        val request = shadowOf(screen.get()).lastRequestedPermission
        // Answers the screen's own request with a denial, using its request code and permissions.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.pause().stop()
        assertTrue(screen.get().isFinishing)
    }
}
