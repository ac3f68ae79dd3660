/*
 * Overrides nothing, so every WebChromeClient callback keeps its default behaviour.
 */
package com.torvitix.utils.interfaces

import android.webkit.WebChromeClient

class LoadWebChromeClient : WebChromeClient()
