/*
 * Shows a dialog-style page in a full-screen WebView, configured by a JSON string passed as
 * "params" in the intent. onCreate parses that string into ReceiverData, which picks the URL, the
 * background color and whether back is allowed. With no string, the screen closes at once. The
 * backStack flag set there is read later by the back callback and by onKeyDown, so a back press
 * asks the page to load rootData.onBack and closes the screen only when allowed. Lifecycle
 * callbacks forward to the WebView, Functions.updateAllViews and IronSource, and both opening and
 * closing fade.
 */
package com.torvitix

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import com.google.gson.Gson
import com.ironsource.mediationsdk.IronSource
import com.torvitix.utils.dataclass.ReceiverData
import com.torvitix.utils.functions.Functions

class DialogActivity : AppCompatActivity() {
    private val webView: WebView by lazy { findViewById(R.id.webView) }
    private val dialogLayout: ConstraintLayout by lazy { findViewById(R.id.dialogLayout) }
    /**
     * Defaults to true, so back closes the screen unless the parsed data turns it off.
     */
    private var backStack: Boolean = true
    private var bundles: Bundle? = null
    private val dataString: String by lazy {
        (bundles ?: intent.extras)?.getString("params").orEmpty()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)

        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // An empty or missing params string skips all setup and finishes immediately.
        if (dataString != "") {
            Gson().fromJson(
                dataString.trimIndent(), ReceiverData::class.java
            )?.let { data ->
                webView.apply {
                    Functions.defaultSettings(this)
                    Functions.clientSettings(this, this@DialogActivity)

                    // A set webviewError flag loads the fixed finalWebView page; otherwise
                    // data.params is appended unchanged to finalDialogLink.
                    loadUrl(
                        if (data.webviewError) Functions.rootData.finalWebView
                        else Functions.rootData.finalDialogLink + data.params
                    )
                }

                // parseColor accepts "#RRGGBB" or "#AARRGGBB", for example "#80000000" is
                // half-transparent black. Any other string leaves the layout's own background.
                try {
                    dialogLayout.setBackgroundColor(
                        Color.parseColor(data.bgColor)
                    )
                } catch (_: Exception) {}

                backStack = data.backStack
            }

            // The callback consumes every back press, so with backStack false a back press does
            // nothing and the dialog stays open.
            onBackPressedDispatcher.addCallback(this) {
                if (backStack) this@DialogActivity.finish()
            }
        } else this.finish()

        overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )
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
        overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )
    }

    /**
     * With backStack true, a back key press first asks the page to load rootData.onBack, then the
     * dispatcher callback closes the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (backStack && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl(Functions.rootData.onBack)
        }
        // The superclass tracks the back key, so its release runs the back dispatcher callback.
        return super.onKeyDown(keyCode, event)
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
