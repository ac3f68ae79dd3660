/*
 * Blocks or allows link navigation by the activity's isBlockedHref flag. After each finished page
 * load, it runs an injection script built from the activity's dataString.
 */
package com.torvitix.utils.functions

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torvitix.EmbedActivity

class EmbedWebViewClient(private val activity: EmbedActivity) : WebViewClient() {
    // Links are refused while the page has blocked them with wv.isBlockedHref(true).
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        activity.isBlockedHref

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        view.loadUrl(Functions.rootData.embedInject(activity.dataString))
    }
}
