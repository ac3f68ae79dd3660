/*
 * Adds nothing to WebChromeClient, so every callback keeps its default behaviour.
 */
package com.torvitix.utils.functions

import android.webkit.WebChromeClient

class DefaultWebChromeClient : WebChromeClient()
