/*
 * Shows one details page in a WebView, loading the URL that Functions.rootData.getFinalDetailsLink
 * builds from the "params" string of the launching intent. Each lifecycle callback forwards to the
 * WebView and to Functions.updateAllViews with its own code, and pause and resume also go to
 * IronSource. Opening and closing each play a paired slide animation.
 */
package com.torvitix

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.ironsource.mediationsdk.IronSource
import com.torvitix.utils.functions.Functions

class DetailsActivity : AppCompatActivity() {
    private val webView: WebView by lazy { findViewById(R.id.webView) }
    /**
     * Read once, on first use: a set bundles field wins over the intent extras, and a missing
     * "params" key gives an empty string.
     */
    private val dataString: String by lazy {
        (bundles ?: intent.extras)?.getString("params").orEmpty()
    }
    private var bundles: Bundle? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)

        webView.apply {
            Functions.defaultSettings(this)
            Functions.clientSettings(this, this@DetailsActivity)

            loadUrl(Functions.rootData.getFinalDetailsLink(dataString))
        }

        overridePendingTransition(
            R.anim.details_show_right_to_left_vertical,
            R.anim.backend_hide_right_to_left_vertical
        )
    }

    /**
     * Has the View-parameter shape that an XML onClick handler needs; the view is ignored and the
     * screen closes.
     */
    fun finish(view: View) = this.finish()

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
            R.anim.backend_show_left_to_right_vertical,
            R.anim.details_hide_left_to_right_vertical
        )
    }

    public override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        // Keeps the launch extras under "bundles" so onRestoreInstanceState can put them back into
        // the bundles field.
        outState.putBundle("bundles", intent.extras)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        bundles = savedInstanceState.getBundle("bundles")
    }
}
