/*
 * Plays the URL given as the "params" intent string in a full-screen WebView. After setting up the
 * WebView, onCreate starts one coroutine that hides the system bars, switches to sensor
 * orientation and loads the URL. A second coroutine falls back to an error page after a minute
 * unless isLoaded has been set. Lifecycle callbacks forward to the WebView,
 * Functions.updateAllViews and IronSource, and the slide animations follow the current
 * orientation.
 */
package com.torvitix

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.ironsource.mediationsdk.IronSource
import com.torvitix.utils.functions.Functions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EmbedActivity : AppCompatActivity() {
    val webView: WebView by lazy { findViewById(R.id.webView) }

    /**
     * Once true, the one-minute fallback does nothing; the fallback sets it itself after loading
     * the error page.
     */
    var isLoaded: Boolean = false
    var dataString: String = ""
    /**
     * ACCELEROMETER_ROTATION is 1 when auto-rotate is on; a missing setting counts as off.
     */
    private val isAutoRotate: Boolean by lazy {
        Settings.System.getInt(
            contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0
        ) == 1
    }
    private val windowInsetsController: WindowInsetsControllerCompat by lazy {
        WindowCompat.getInsetsController(window, window.decorView)!!
    }
    private var bundles: Bundle? = null
    var isBlockedHref = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_embed)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        dataString = (bundles ?: intent.extras)?.getString("params") ?: ""

        webView.apply {
            Functions.defaultSettings(this)
            Functions.clientSettings(this, this@EmbedActivity)
        }

        // The enter animation follows the orientation at start, and 0 gives the outgoing screen no
        // animation.
        overridePendingTransition(
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) R.anim.embed_show_right_to_left_horizontal
            else R.anim.embed_show_right_to_left_vertical, 0
        )

        // The steps are spaced out: the bars are hidden 300 ms after creation, and orientation is
        // requested 200 ms later, 500 ms in total, before the page loads.
        lifecycleScope.launch {
            delay(300)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

            delay(200)
            // With auto-rotate off, the screen stays landscape and the sensor picks the side; with
            // it on, the sensor may choose any orientation.
            requestedOrientation =
                if (!isAutoRotate) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

            // A params value containing "{" is not treated as a URL, and a blank page loads
            // instead.
            webView.loadUrl(if (dataString.contains("{")) "about:blank" else dataString)
        }

        // Show the error page if nothing has loaded within a minute
        // Tied to the lifecycle as well, so a screen closed earlier is neither kept nor loaded.
        lifecycleScope.launch {
            delay(60000)
            // post queues the check on the WebView's thread, behind any work already pending
            // there.
            webView.post {
                if (!isLoaded) {
                    webView.loadUrl(
                        Functions.rootData.getFinalErrorLink(dataString)
                    )
                    isLoaded = true
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        Functions.updateAllViews(this, 0)
        IronSource.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        Functions.updateAllViews(this, 1)
        IronSource.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
        Functions.updateAllViews(this, 2)
    }

    override fun finish() {
        super.finish()
        Functions.updateAllViews(this, 2)
        // The exit animation uses the orientation at the moment of closing, which can differ from
        // the start because rotation follows the sensor.
        overridePendingTransition(
            0, if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) R.anim.embed_hide_left_to_right_horizontal
            else R.anim.embed_hide_left_to_right_vertical
        )
    }

    public override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBundle("bundles", intent.extras)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        bundles = savedInstanceState.getBundle("bundles")
    }
}
