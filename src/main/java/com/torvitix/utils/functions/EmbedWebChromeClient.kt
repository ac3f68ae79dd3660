/*
 * Mirrors the WebView's load progress on the activity's simpleProgressBar, showing the bar below
 * 100 and hiding it at 100.
 */
package com.torvitix.utils.functions

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.torvitix.EmbedActivity
import com.torvitix.R

class EmbedWebChromeClient(private val activity: EmbedActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The bar is looked up again on every progress change.
        activity.findViewById<ProgressBar>(R.id.simpleProgressBar).apply {
            progress = newProgress
            visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }
    }
}
