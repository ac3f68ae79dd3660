/*
 * After each finished page load, hands the script that rootData.inject builds from js, value and
 * type to webViewInterface.loadLink, not to a WebView directly.
 */
package com.torvitix.utils.interfaces

import android.webkit.WebView
import android.webkit.WebViewClient
import com.torvitix.utils.functions.Functions

class LoadWebViewClient(
    private val webViewInterface: WebViewInterface,
    private val js: String,
    private val value: String,
    private val type: Int
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        webViewInterface.loadLink(Functions.rootData.inject(js, value, type))
    }
}
