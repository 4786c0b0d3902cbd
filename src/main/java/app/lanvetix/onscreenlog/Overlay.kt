/*
 * Shows a full-screen translucent log list above other apps when the device is shaken. start
 * stores the activity or fragment and the request code, then listens for shakes. A shake draws the
 * overlay, or, on Android M and later without overlay permission, opens the system settings screen
 * to ask for it. Back or Home while the overlay is visible removes it, and stop removes it and
 * ends shake listening. The seek bar sets the background alpha, which is kept so a redrawn overlay
 * reuses it.
 */
package app.lanvetix.onscreenlog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar

import com.squareup.seismic.ShakeDetector

class Overlay(private val applicationContext: Context, private val adapter: LogAdapter) {
    private var activity: Activity? = null
    private var fragment: Fragment? = null
    /**
     * Set before the shake detector starts and cleared in stop; the shake listener dereferences it
     * with !!, so start must come before any shake.
     */
    private var requestCode: Int? = null
    private var overlayLayout: ViewGroup? = null
    private var recyclerView: RecyclerView? = null
    private var seekBar: SeekBar? = null
    /**
     * Stops repeated shakes from opening the settings screen again while a permission request is
     * pending; only start resets it.
     */
    private var isWaitingPermissionResponse = false
    /**
     * Background alpha from 0 to 255; it survives teardown, so the next overlay opens with the
     * last chosen value.
     */
    private var alpha = 150

    private val windowManager =
        applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private val sensorManager =
        applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val shakeDetector = ShakeDetector(ShakeDetectorListener()).apply {
        setSensitivity(ShakeDetector.SENSITIVITY_LIGHT)
    }

    fun start(activity: FragmentActivity, requestCode: Int) {
        this.activity = activity
        fragment = null
        internalStart(requestCode)
    }

    fun start(fragment: Fragment, requestCode: Int) {
        this.fragment = fragment
        activity = fragment.requireActivity()
        internalStart(requestCode)
    }

    private fun internalStart(requestCode: Int) {
        // Stopping first keeps a second start call from registering the sensor listener twice.
        shakeDetector.stop()
        isWaitingPermissionResponse = false
        this.requestCode = requestCode
        shakeDetector.start(sensorManager)
    }

    fun stop() {
        shakeDetector.stop()
        tearDownOverlay()
        requestCode = null
        activity = null
        fragment = null
    }

    private fun drawOverlay() {
        // Already visible: later shakes do nothing.
        if (overlayLayout != null) return

        val type =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
        // Flags of 0 leave the window focusable, which lets OverlayLayout receive the Back and
        // Home key events.
        val params = WindowManager
            .LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                0,
                PixelFormat.TRANSLUCENT
            )
            .apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                x = 0
                y = 0
            }
        overlayLayout = OverlayLayout(this, applicationContext).apply {
            LayoutInflater.from(applicationContext).inflate(R.layout.overlay, this)
        }

        recyclerView = overlayLayout?.findViewById(R.id.overlayRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = adapter

        seekBar = overlayLayout?.findViewById(R.id.seekBar)
        // The colour is applied before the listener is attached, so setting progress on the next
        // line fires no callback.
        updateBackground(alpha)
        seekBar?.progress = alpha
        seekBar?.setOnSeekBarChangeListener(SeekBarListener())

        windowManager.addView(overlayLayout, params)
    }

    private fun tearDownOverlay() {
        // Safe when nothing is drawn: removeView runs only if a layout exists. Detaching the
        // adapter releases the shared LogAdapter from this RecyclerView.
        seekBar = null
        recyclerView?.adapter = null
        recyclerView = null
        overlayLayout?.let { windowManager.removeView(it) }
        overlayLayout = null
    }

    private fun tryDrawOverlayElseRequestPermission(requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The settings result is not read here; once permission is granted, the next shake
            // draws the overlay.
            if (Settings.canDrawOverlays(activity)) drawOverlay()
            else if (!isWaitingPermissionResponse) {
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse(
                            "package:" + activity?.packageName
                        )
                    )
                isWaitingPermissionResponse = true
                // The fragment is used when present, so its result callback receives the request
                // code; otherwise the activity launches the intent.
                fragment?.startActivityForResult(intent, requestCode)
                    ?: activity?.startActivityForResult(intent, requestCode)
            }
        } else drawOverlay()
    }

    private fun updateBackground(alpha: Int) {
        // The chosen alpha is stored even while no overlay exists. For example, 150 formats as
        // "96", giving "#962b2b2b".
        this.alpha = alpha
        // Color string is #AARRGGBB with the given alpha over a fixed dark grey
        overlayLayout?.setBackgroundColor(
            Color.parseColor(
                "#" + String.format("%02X", alpha) + "2b2b2b"
            )
        )
    }

    @SuppressLint("ViewConstructor")
    class OverlayLayout
    : FrameLayout {
        private val overlay: Overlay

        constructor(overlay: Overlay, context: Context)
                : super(context) {
            this.overlay = overlay
        }

        constructor(overlay: Overlay, context: Context, attrs: AttributeSet?)
                : super(context, attrs) {
            this.overlay = overlay
        }

        constructor(overlay: Overlay, context: Context, attrs: AttributeSet?, defStyleAttr: Int)
                : super(context, attrs, defStyleAttr) {
            this.overlay = overlay
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        constructor(
            overlay: Overlay,
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int
        )
                : super(context, attrs, defStyleAttr, defStyleRes) {
            this.overlay = overlay
        }

        // Only key-down of Back or Home closes the overlay, and the event is consumed. Key-up and
        // all other keys take the normal path.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN
                && (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_HOME)
            ) {
                overlay.tearDownOverlay()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }

    inner class ShakeDetectorListener : ShakeDetector.Listener {
        /**
         * Depends on requestCode, which start sets before the detector can report a shake.
         */
        override fun hearShake() = tryDrawOverlayElseRequestPermission(
            requestCode!!
        )
    }

    inner class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        /**
         * Every progress change, whether from the user or set in code, recolours the background
         * and stores the new alpha.
         */
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) =
            updateBackground(progress)
    }
}
