/*
 * After each finished load, loads into webView the script that rootData.inject builds from js,
 * value and type.
 */
package com.torvitix.utils.interfaces

import android.webkit.WebView
import android.webkit.WebViewClient
import com.torvitix.utils.functions.Functions

class CreateWebViewClient(
    private val webView: WebView,
    private val js: String,
    private val value: String,
    private val type: Int
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // The script goes to the constructor's webView, not to the view passed in.
        webView.loadUrl(Functions.rootData.inject(js, value, type))
    }
}
