package com.torvitix.utils.functions

import android.webkit.WebView
import android.webkit.WebViewClient
import com.torvitix.ui.fragmenthost.HostFragment

class HostWebViewClient(private val fragment: HostFragment) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // A page reloaded while it is the active one gets its initializer again.
        if (fragment.isActive) view.loadUrl(Functions.jsInit)
    }
}
