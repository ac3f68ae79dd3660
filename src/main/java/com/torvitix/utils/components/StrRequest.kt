/*
 * Builds a Volley string request that sends a trimmed browser User-agent, turns the params string
 * into a form map via Functions.queryToJson, and forces a fixed retry policy. It delivers the
 * response body HTML-escaped and whitespace-normalized from a coroutine.
 */
package com.torvitix.utils.components

import android.webkit.WebSettings
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.common.html.HtmlEscapers
import com.torvitix.utils.functions.Functions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.apache.commons.lang3.StringUtils

class StrRequest(method: Int, url: String,
                 listener: Response.Listener<String>,
                 errorListener: Response.ErrorListener,
                 private val params: String) : StringRequest(method, url, listener, errorListener){

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        // Strip the WebView-specific parts from the default user agent
        val userAgent = WebSettings.getDefaultUserAgent(Functions.baseCtx)
            .replace("B.*;".toRegex(), "")
            .replace("V.*Ch".toRegex(), "Ch")
            .replace(" wv", "")
            .replace("  wv", "")
        // This header is the only one sent, since the map is built fresh each call.
        headers["User-agent"] = userAgent
        return headers
    }

    override fun getParams(): MutableMap<String, String>? {
        return try {
            // The JSON must decode as a flat string-to-string object, and any failure, such as a
            // nested value, yields null.
            Json.decodeFromString<Map<String, String>>(Functions.queryToJson(params).toString()).toMutableMap()
        } catch (_: Exception) {
            null
        }
    }

    // The given policy is ignored; a fixed one is always applied
    override fun setRetryPolicy(retryPolicy: RetryPolicy?): Request<*> {
        // 30000 ms first timeout with one retry, and backoff multiplier 1 doubles the retry's
        // timeout to 60000 ms.
        return super.setRetryPolicy(DefaultRetryPolicy(30000, 1, 1F))
    }

    override fun deliverResponse(response: String?) {
        // The listener therefore runs on an IO-dispatcher thread rather than the main thread, and
        // a null response is passed on as null.
        CoroutineScope(Dispatchers.IO).launch{
            withContext(Dispatchers.IO) {
               // Whitespace is collapsed before escaping, so "<a>  b" arrives as "&lt;a&gt; b".
               super.deliverResponse(response?.let { HtmlEscapers.htmlEscaper().escape(StringUtils.normalizeSpace(it)) })
            }
        }
    }
}
