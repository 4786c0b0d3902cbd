/*
 * Robolectric tests that drive Overlay through a simulated accelerometer. Each test may grant or
 * withhold the overlay permission, starts the overlay for an activity or fragment with a request
 * code, and shakes. It then checks which overlay windows the window manager holds, what activity
 * was started for a result, and the overlay's list, seek bar and background. All tests share one
 * adapter that already holds two lines, plus a clock that only moves forward.
 */
package app.lanvetix.onscreenlog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    private val adapter = LogAdapter().apply { addLine("first"); addLine("second") }
    private lateinit var activity: FragmentActivity
    private lateinit var overlay: Overlay
    /**
     * Sensor timestamps in nanoseconds; each shake advances it a full second, so one burst never
     * shares a time window with the previous one.
     */
    private var time = 0L

    @Before
    fun setUp() {
        // The accelerometer is added before any start, so the overlay has a sensor to listen to.
        shadowOf(sensorManager).addSensor(accelerometer)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        overlay = Overlay(app, adapter)
    }

    /** Strong readings over 300 ms, so that seismic itself hears one shake. */
    private fun shake() {
        time += 1_000_000_000
        // Seven readings 50 ms apart span 0 to 300 ms, each of magnitude sqrt(3 × 20²) ≈ 34.6
        // m/s².
        for (i in 0..6) shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(20f, 20f, 20f))
                .setTimestamp(time + i * 50_000_000).build()
        )
        // Runs work posted to the main thread, so a window or request caused by the shake exists
        // before the asserts.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Only OverlayLayout views count, so other views the window manager holds don't affect the
     * tests.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(
        app.getSystemService(Context.WINDOW_SERVICE)
    ).views.filterIsInstance<Overlay.OverlayLayout>()

    /**
     * single() fails the test when there are no overlay windows or more than one.
     */
    private fun <T : View> find(id: Int) = windows().single().findViewById<T>(id)!!

    /**
     * Reads only the rows the RecyclerView has laid out as children.
     */
    private fun lines() = find<RecyclerView>(R.id.overlayRecyclerView)
        .let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text } }

    private fun background() = (windows().single().background as ColorDrawable).color

    private fun pressBack() =
        windows().single().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun shakeWithPermissionShowsTheLinesAsAdded() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay.start(activity, 1)
        shake()
        assertEquals(listOf("first", "second"), lines())
        adapter.addLine("third")
        // Lets the list lay out the inserted row before its children are read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("first", "second", "third"), lines())
    }

    @Test
    fun shakeWithoutPermissionAsksOnceEachStart() {
        // The permission is never granted here, so each shake can only lead to a request.
        overlay.start(activity, 42)
        shake()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:app.lanvetix.onscreenlog", request.intent.dataString)
        assertEquals(42, request.requestCode)
        shake()
        // A second shake in the same start asks nothing more.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Starting again re-arms the single request.
        overlay.start(activity, 42)
        shake()
        assertEquals(42, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(0, windows().size)
    }

    @Test
    fun permissionRequestGoesThroughTheFragmentUntilAnActivityStart() {
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "log").commitNow()
        overlay.start(fragment, 42)
        shake()
        val code = shadowOf(activity).nextStartedActivityForResult.requestCode
        // The support library marks a fragment's request in the high 16 bits.
        assertEquals(42, code and 0xffff)
        assertNotEquals(42, code)
        // A later start with the activity replaces the fragment as the requester.
        overlay.start(activity, 7)
        shake()
        assertEquals(7, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun shakeAfterStopDrawsAndAsksNothing() {
        overlay.start(activity, 1)
        // Once stopped, neither a request nor a window follows, even after the permission is
        // granted.
        overlay.stop()
        shake()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        ShadowSettings.setCanDrawOverlays(true)
        shake()
        assertEquals(0, windows().size)
    }

    @Test
    fun seekBarSetsTheAlphaKeptForTheNextOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay.start(activity, 1)
        shake()
        val seekBar = find<SeekBar>(R.id.seekBar)
        assertEquals(150, seekBar.progress)
        // The overlay opens at alpha 150 over grey 0x2b.
        assertEquals(Color.argb(150, 0x2b, 0x2b, 0x2b), background())
        seekBar.progress = 80
        assertEquals(Color.argb(80, 0x2b, 0x2b, 0x2b), background())
        // Closing and reopening checks that alpha 80 outlives the window.
        pressBack()
        shake()
        assertEquals(80, find<SeekBar>(R.id.seekBar).progress)
        assertEquals(Color.argb(80, 0x2b, 0x2b, 0x2b), background())
    }

    @Test
    fun backClosesTheOnlyOverlayWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay.start(activity, 1)
        shake()
        // A shake while the overlay is open adds no second window.
        shake()
        assertEquals(1, windows().size)
        // True means the overlay consumed Back.
        assertEquals(true, pressBack())
        assertEquals(0, windows().size)
        shake()
        assertEquals(1, windows().size)
    }
}
