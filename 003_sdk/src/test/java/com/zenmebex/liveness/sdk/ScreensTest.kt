/*
 * Robolectric tests of the check screens, started through the facade the way a host app would
 * start them. They cover settings reaching ActionActivity, the log screen, the fallback
 * OldActionActivity that the corrupted-camera flag selects, and brightness raised in low light on
 * both screens. Before each test the SDK's preferences are cleared. After each test the
 * OzLivenessSDK settings are put back, because that object is shared and one test's locale,
 * observer or customization would otherwise reach the next.
 */
package com.zenmebex.liveness.sdk

import com.zenmebex.frames.awaitUntil
import com.zenmebex.frames.Frames
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import com.zenmebex.liveness.sdk.analyzers.LightAnalyzer
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.OzLivenessSDK.OzAction
import com.zenmebex.liveness.sdk.customization.OzCenterHintCustomization
import com.zenmebex.liveness.sdk.customization.OzCustomization
import com.zenmebex.liveness.sdk.customization.OzFrameCustomization
import com.zenmebex.liveness.sdk.logging.JournalObserver
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.logging.OzLogging
import com.zenmebex.liveness.sdk.screens.ActionActivity
import com.zenmebex.liveness.sdk.screens.LightAnalyzeListener
import com.zenmebex.liveness.sdk.screens.LogActivity
import com.zenmebex.liveness.sdk.screens.OldActionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE; this is the same preferences file that the SDK reads the
     * corrupted-camera flag from.
     */
    private val prefs = context.getSharedPreferences("com.zenmebex.liveness.sdk", 0)

    @Before
    fun reset() = prefs.edit().clear().commit().let {}

    @After
    fun settingsBack() {
        OzLivenessSDK.localizationCode = null
        OzLivenessSDK.logging.journalObserver = null
        OzLogging.allowFileLogging = true
        OzLivenessSDK.customization = OzCustomization()
    }

    @Test
    fun settingsReachTheCheck() {
        val events = mutableListOf<String>()
        OzLivenessSDK.logging.journalObserver = object : JournalObserver {
            override fun update(event: String) { events.add(event) }
        }
        // With RU set, the hints checked below come from the Russian string resources, not from
        // the device's language.
        OzLivenessSDK.localizationCode = OzLivenessSDK.OzLocalizationCode.RU
        OzLivenessSDK.customization = OzCustomization(centerHintCustomization = OzCenterHintCustomization(textColor = Color.BLUE))
        val activity = startCheck(OzAction.Smile) as ActionActivity
        assertEquals(Color.BLUE, activity.findViewById<TextView>(R.id.centerHint).currentTextColor)
        // At 100 ms a step, 1500 ms means 15 frames of the same face, enough for the screen to
        // show the scan hint and the action's hint.
        feed(activity::consumeImageForAnalyze, Frames.face(), 1500)

        assertEquals("Смотрите на этот текст", activity.findViewById<TextView>(R.id.scanHint).text.toString())
        assertEquals("Улыбнитесь", activity.findViewById<TextView>(R.id.centerHint).text.toString())
        // Only the first line of each journal event is compared, because an event can span several
        // lines.
        assertEquals(listOf("Liveness check started", "Action started"), events.take(2).map { it.lines().first() })
    }

    @Test
    fun logScreenShowsClearsAndCopiesTheFileLog() {
        OzLivenessSDK.setContext(context)
        // The log is emptied first, so the checks below see only the lines written in this test.
        OzLoggerImpl.clearLog()
        // With file logging off, this line must never reach the file, as checked after the wait
        // below.
        OzLogging.allowFileLogging = false
        OzLoggerImpl.log("Test", "unwritten line")
        OzLogging.allowFileLogging = true
        OzLoggerImpl.log("Test", "first line")
        // A hundred extra lines make the log taller than one screen, which the scroll check needs.
        repeat(100) { OzLoggerImpl.log("Test", "line $it") }
        // The file lags behind log, so the test waits until the last line has been written.
        awaitUntil { OzLoggerImpl.readLog().contains("line 99") }
        assertFalse(OzLoggerImpl.readLog().contains("unwritten line"))

        val check = startCheck(OzAction.Smile)
        check.findViewById<View>(R.id.viewLog).performClick()
        // The button on the check screen starts LogActivity, and the shadow hands over that intent
        // so the screen can be built from it.
        val started = shadowOf(check).nextStartedActivity
        val log = Robolectric.buildActivity(LogActivity::class.java, started).setup().get()
        assertTrue(log.findViewById<TextView>(R.id.logText).text.contains("Test: first line"))
        // The newest lines are in view: the log is scrolled to its end, past the first screen.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        val scroll = log.findViewById<ScrollView>(R.id.scrollView)
        assertTrue(scroll.scrollY > scroll.height)

        log.findViewById<View>(R.id.copyButton).performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("first line"))

        // Clearing empties both the shown text and the file on disk.
        log.findViewById<View>(R.id.clearButton).performClick()
        assertEquals("", log.findViewById<TextView>(R.id.logText).text.toString())
        assertEquals("", OzLoggerImpl.readLog())
    }

    @Test
    fun fallbackScreenRunsTheActionsThroughItsParts() {
        // This flag makes createStartIntent choose OldActionActivity, as the casts below rely on.
        prefs.edit().putBoolean("com.zenmebex.liveness.sdk.CORRUPTED_CAMERA_VERSION_3", true).commit()
        // With no camera there is no recorder to start, so the action's start ends the check.
        val noCamera = startCheck(OzAction.Smile) as OldActionActivity
        // Frames go straight to the screen's face analyzer, since there is no camera to deliver
        // them.
        feed(noCamera.faceAnalyzer::analyzeData, Frames.face(), 1500)
        assertEquals(OzLivenessResultCode.VIDEO_RECORD_ERROR, shadowOf(noCamera).resultCode)

        // Only a back camera: the screen falls back to it.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
        // One back-facing camera is registered, with a single 640x480 output size, so that it is
        // the only one the screen can open.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        OzLivenessSDK.customization = OzCustomization(frameCustomization = OzFrameCustomization(logoEnabled = false))
        val activity = startCheck(OzAction.Smile) as OldActionActivity
        // Without a licence that allows it, the logo stays.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logo).visibility)
        // Robolectric has no TextureView surface: give the preview one, as the display would.
        val preview = activity.findViewById<TextureView>(R.id.preview)
        val texture = SurfaceTexture(0)
        TextureView::class.java.getDeclaredField("mSurface").apply { isAccessible = true }.set(preview, texture)
        // After the surface is set by reflection, the screen's listener is called as the display
        // would call it, and this is what starts the camera.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
        val session = OldActionActivity::class.java.getDeclaredField("mPreviewSession").apply { isAccessible = true }
        // The wait ends when a preview session exists or when the screen has given up and is
        // finishing.
        awaitUntil { activity.isFinishing || session.get(activity) != null }
        feed(activity.faceAnalyzer::analyzeData, Frames.face(), 1500)
        assertEquals("Smile", activity.findViewById<TextView>(R.id.centerHint).text.toString())
        assertTrue(activity.isRec)

        // The facade reaches the screen only through its weak reference; idling the looper lets
        // the finish run before the result code is read.
        OzLivenessSDK.cancelLiveness()
        ShadowLooper.idleMainLooper()
        assertEquals(OzLivenessResultCode.FORCE_CLOSED, shadowOf(activity).resultCode)
    }

    @Test
    fun lowLightRaisesTheBrightness() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        // The light sensor is added before the screen starts, so the screen can register for its
        // readings.
        sensors.addSensor(light)
        val activity = startCheck(OzAction.Smile)
        val seen = brightnessSet(activity)
        repeat(2) {
            // Two readings of 3 lux, 800 ms apart, take the screen to full brightness.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(3f)).build())
            ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        }
        assertEquals(1f, activity.window.attributes.screenBrightness)
        // From the system default (-1) the screen never passes through dim levels.
        assertTrue(seen.none { it in 0f..0.5f })

        // On the fallback screen, frame brightness from LightAnalyzer drives the same response
        // instead of the sensor.
        prefs.edit().putBoolean("com.zenmebex.liveness.sdk.CORRUPTED_CAMERA_VERSION_3", true).commit()
        val old = startCheck(OzAction.Smile)
        // A new ARGB bitmap has all its pixels zero, so every frame is fully dark.
        val dark = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val analyzer = LightAnalyzer(LightAnalyzeListener(old as OldActionActivity))
        val oldSeen = brightnessSet(old)
        repeat(3) {
            analyzer.analyzeData(dark)
            // Waiting for the analyzer's busy flag to clear before the next frame makes the three
            // frames be handled one after another.
            awaitUntil { !analyzerBusy(analyzer) }
        }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(analyzer.triggered)
        assertEquals(1f, old.window.attributes.screenBrightness)
        assertTrue(oldSeen.none { it in 0f..0.5f })
    }

    /** Every screen brightness the activity's window is given from now on. */
    private fun brightnessSet(activity: Activity) = mutableListOf<Float>().also { seen ->
        val callback = activity.window.callback
        // The window's own callback is wrapped by delegation, so each brightness is recorded and
        // then still passed on to the window.
        activity.window.callback = object : Window.Callback by callback {
            override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
                seen.add(attrs.screenBrightness)
                callback.onWindowAttributesChanged(attrs)
            }
        }
    }

    private fun analyzerBusy(analyzer: LightAnalyzer) =
        LightAnalyzer::class.java.getDeclaredField("busy").apply { isAccessible = true }.getBoolean(analyzer)
}
