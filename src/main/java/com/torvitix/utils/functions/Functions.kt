/*
 * Collects app-wide helpers in one singleton: building javascript: URLs that call page-side
 * callbacks in WebViews, setting up WebViews and their clients for each hosting activity, and
 * small utilities for resources, networking, compression, views and storage. Process-wide state
 * sits in lateinit fields such as getRes and baseCtx, which must be assigned before any helper
 * that reads them runs. Further state sits in string-keyed maps: one MemoryStore and one IO
 * CoroutineScope per name, one-shot fetch values and an in-memory HTML value map. Native results
 * reach page scripts when a WebView loads the strings built by jsResolve, jsAndroidResolve or
 * jsRequestAction.
 */
package com.torvitix.utils.functions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.common.net.InternetDomainName
import com.google.gson.JsonObject
import com.torvitix.DetailsActivity
import com.torvitix.DialogActivity
import com.torvitix.EmbedActivity
import com.torvitix.MainActivity
import com.torvitix.R
import com.torvitix.SearchActivity
import com.torvitix.ui.fragmenthost.HostFragment
import com.torvitix.utils.components.StringRequestQueue
import com.torvitix.utils.dataclass.RootData
import com.torvitix.utils.interfaces.WebViewInterface
import com.torvitix.utils.storage.MemoryStore

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.Enumeration
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.json.JSONObject

object Functions {

    /**
     * Both URLs are decoded from Base64 once, when the object is first initialized, and stay fixed
     * for the process.
     */
    val baseUrl = decode("ZmlsZTovLy9hbmRyb2lkX2Fzc2V0")
    val webBaseUrl = decode("aHR0cHM6Ly9jZG4uanNkZWxpdnIubmV0")
    /**
     * Reading this or any other lateinit field before it is assigned throws
     * UninitializedPropertyAccessException, so setup code must fill them first.
     */
    lateinit var stringRequestQueue: StringRequestQueue
    /**
     * Polls on every timer tick until injectApp is truthy, then clears the timer so initializer is
     * called exactly once.
     */
    const val jsInit = "javascript:var i = setInterval(() => { if(injectApp) { clearInterval(i); injectApp.initializer(); } }, 0);"
    /**
     * Entries are created lazily by getCoroutineScope and getMemoryStore and are not removed
     * anywhere in this object, so each name keeps one instance for the life of the process.
     */
    private val coroutineScopeMap = HashMap<String, CoroutineScope>()
    private val memoryStoreMap = HashMap<String, MemoryStore>()
    /**
     * Holds values handed over once: putFetchValue stores a value and getFetchValue removes it on
     * its first read.
     */
    private val fetchValueMap = HashMap<String, String>()
    val htmlValueMap = HashMap<String, String>()
    lateinit var rootData: RootData
    lateinit var baseCtx: Context
    lateinit var pInfo: PackageInfo
    lateinit var getRes: Resources
    lateinit var lang: String

    /**
     * Base64.DEFAULT wraps long output with line breaks, so the result can contain newlines;
     * decode uses the same flag and accepts them.
     */
    fun String.encode(): String {
        return Base64.encode(this.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT).toString(StandardCharsets.UTF_8)
    }

    fun decode(text: String): String {
        return Base64.decode(text, Base64.DEFAULT).toString(StandardCharsets.UTF_8)
    }

    /**
     * The value is escaped so it can sit inside a single-quoted JS literal, but key and isCached
     * are inserted as raw script; if resolve throws, the catch resolves the same key with the
     * string 'null' and false.
     */
    fun jsResolve(key: String, value: String, isCached: Boolean): String {
        return "javascript:try { if(window.$key) $key.resolve('${value.toJsStringContent()}', $isCached); } catch(err) {  if(window.$key) $key.resolve('null', false); }"
    }

    private fun String.toJsStringContent(): String {
        val sb = StringBuilder(this.length)
        for (c in this) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == ' ' || c == '.' || c == ',' || c == ':' || c == '_' || c == '-') {
                sb.append(c)
            } else {
                sb.append(String.format("\\u%04x", c.code))
            }
        }
        return sb.toString()
    }

    fun jsAndroidResolve(key: String, isCached: Boolean): String {
        return "javascript:try { if(window.$key) $key.androidResolve($isCached); } catch(err) { if(window.$key) $key.androidResolve($isCached); }"
    }

    /**
     * data is inserted as a raw JS expression; if that call throws, requestAction runs again with
     * only the type.
     */
    fun jsRequestAction(data: String, type: Int): String {
        return "javascript:try { requestAction($type, $data); } catch(err) { requestAction($type); }"
    }

    /* Check And Hide Keyboard */
    fun Activity.checkKeyBoard() {
        // Hides the keyboard only when a view has focus, because the window token comes from that
        // view; with nothing focused it does nothing.
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = this.currentFocus
        if(focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /* Get 'res/raw' Files */
    fun getFileToString(id: Int): String {
        return try {
            // Reads as many bytes as available() reports in a single read; any failure, including
            // a missing resource id, yields an empty string.
            getRes.openRawResource(id).use { inputStream ->
                val byteArray = ByteArray(inputStream.available())
                inputStream.read(byteArray)
                byteArray.toString(StandardCharsets.UTF_8)
            }
        } catch(_: Exception) { "" }
    }

    /* Get Navigation Bar Height */
    fun navigationBarHeight(): Int {
        // getIdentifier returns 0 when the system has no such dimen, which maps to a height of 0.
        val resourceId = getRes.getIdentifier("navigation_bar_height", "dimen", "android")
        return if(resourceId > 0) { getRes.getDimensionPixelSize(resourceId) } else { 0 }
    }

    /* Get Status Bar Height */
    fun statusBarHeight(): Int {
        val resourceId = getRes.getIdentifier("status_bar_height", "dimen", "android")
        return if(resourceId > 0) { getRes.getDimensionPixelSize(resourceId) } else { 0 }
    }

    /* Do Get Request For Only Status Code */
    private fun doHttpGetRequest(url: String): Int {
        // Returns the HTTP status code, or 0 when connecting or reading fails, including either
        // 1000 ms timeout.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 1000
            conn.readTimeout = 1000
            conn.connect()
            val status = conn.responseCode
            conn.disconnect()
            status
        } catch(_: Exception) {
            0
        }
    }

    /* Get Dimension */
    fun getDimension(dimen: Int): Int {
        val value = TypedValue()
        getRes.getValue(dimen, value, true)
        // A dimen that points to a theme attribute is resolved through baseCtx's theme; other
        // dimens are read straight from resources, with 0 as the default for an unresolved
        // attribute.
        return if(value.type == TypedValue.TYPE_ATTRIBUTE) {
            val attribute: TypedArray = baseCtx.theme.obtainStyledAttributes(intArrayOf(value.data))
            val dimension = attribute.getDimensionPixelOffset(0, 0)
            // The TypedArray is recycled after use, as the framework requires for arrays from
            // obtainStyledAttributes.
            attribute.recycle()
            dimension
        } else {
            getRes.getDimensionPixelOffset(dimen)
        }
    }

    /* Default WebView Settings */
    fun defaultSettings(webView: WebView) = with(webView) {
        val ws: WebSettings = this.settings
        ws.javaScriptCanOpenWindowsAutomatically = true
        ws.loadsImagesAutomatically = true
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true
        ws.builtInZoomControls = false
        ws.displayZoomControls = false
        ws.javaScriptEnabled = true
        ws.setSupportMultipleWindows(true)
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        ws.allowContentAccess = true
        ws.allowFileAccess = true
        ws.mediaPlaybackRequiresUserGesture = false
        ws.setNeedInitialFocus(true)
        ws.defaultTextEncodingName = "utf-8"
        ws.blockNetworkLoads = false
        ws.blockNetworkImage = false
        ws.databaseEnabled = true
        ws.cacheMode = WebSettings.LOAD_DEFAULT
        ws.domStorageEnabled = true
        ws.textZoom = 100
        // The replacements drop the " wv" token that marks a WebView, and "V.*Ch" cuts from the
        // first V to the last "Ch", e.g. "Version/4.0 Chrome" -> "Chrome".
        ws.userAgentString = ws.userAgentString.replace(
            Regex("B.*;"), "").replace(Regex("V.*Ch"), "Ch").replace(Regex(" {2}wv"), "").replace(Regex(" wv"), "")
        this.setBackgroundColor(Color.TRANSPARENT)
        // Page scripts can call the methods of WebViewInterface through the global name wv.
        this.addJavascriptInterface(WebViewInterface(this), "wv")
    }

    /* Default WebView Clients */
    fun clientSettings(webView: WebView, ctx: Context, id: Int? = -1) = with(webView) {
        // For EmbedActivity the clients go on the activity's own webView, not on the argument;
        // contexts matching no branch leave the clients unchanged.
        if(ctx is EmbedActivity) {
            ctx.webView.setWebViewClient(EmbedWebViewClient(ctx))
            ctx.webView.setWebChromeClient(EmbedWebChromeClient(ctx))
        }
        else if(ctx is SearchActivity || ctx is DialogActivity || ctx is DetailsActivity) {
            this.setWebViewClient(DefaultWebViewClient())
            this.setWebChromeClient(DefaultWebChromeClient())
        }
        else if(ctx is MainActivity) {
            // The id picks the fragment whose HostWebViewClient will receive this WebView's
            // callbacks.
            val fragment = if(id != null) ctx.fragmentAdapter.getFragment(id) else null
            this.setWebViewClient(HostWebViewClient(fragment as HostFragment))
            this.setWebChromeClient(HostWebChromeClient())
        }
    }

    /* Send Broadcast */
    fun sendBroadCast(context: Context, tag: String, data: String) = with(context) {
        val intent = Intent()
        intent.action = tag
        intent.putExtra("params", data)
        // Only receivers registered with LocalBroadcastManager for the action named by tag get the
        // payload, which arrives as the "params" extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /* Query String To JSON */
    fun queryToJson(query: String): JsonObject {
        val pairs = query.split("&")
        val json = JsonObject()
        pairs.forEach {
            // Splits on the first '=' only, with no URL decoding: "a=1&b=x=y&c" gives {a:"1",
            // b:"x=y", c:""}. An empty query gives one property with an empty key, and a repeated
            // key keeps its last value.
            val pair = it.split("=".toRegex(), 2)
            json.addProperty(pair[0], pair.getOrElse(1) { "" })
        }
        return json
    }

    /* Gzip A String */
    fun gzip(content: String): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the writer, which finishes the GZIP trailer; toByteArray must come after that
        // or the bytes would be incomplete.
        GZIPOutputStream(bos).bufferedWriter(StandardCharsets.UTF_8).use { it.write(content) }
        return bos.toByteArray()
    }

    /* UnGzip To A String */
    fun ungzip(content: ByteArray): String =
        GZIPInputStream(content.inputStream())
            .bufferedReader(StandardCharsets.UTF_8)
            .use { it.readText() }

    /* String Fetch Value */
    fun getFetchValue(key: String): String {
        // Removes while reading, so a second read of the same key returns the literal string
        // "null", as does a key that was never set.
        return fetchValueMap.remove(key) ?: "null"
    }

    /* String Fetch Value */
    fun String.putFetchValue(value: String) {
        fetchValueMap[this] = value
    }

    /* Get MemoryStore */
    fun getMemoryStore(name: String): MemoryStore {
        // The first call for a name creates its MemoryStore with baseCtx; later calls return that
        // same instance.
        if(!memoryStoreMap.containsKey(name)) memoryStoreMap[name] = MemoryStore(name, baseCtx)
        return memoryStoreMap[name]!!
    }

    /* Get CoroutineScope */
    fun getCoroutineScope(key: String): CoroutineScope {
        // Each key keeps one IO scope, so work started on it can be cancelled together through the
        // same scope.
        if(!coroutineScopeMap.containsKey(key)) coroutineScopeMap[key] = CoroutineScope(Dispatchers.IO)
        return coroutineScopeMap[key]!!
    }

    fun printR(message: Any) {
        Log.e("result", "------> $message")
    }

    /**
     * Searches depth-first, adding a child's matching descendants before the child itself; tags
     * match by equals, so only a String equal to tag is found.
     */
    fun getViewsByTag(group: ViewGroup, tag: String): ArrayList<View> {
        val views = ArrayList<View>()
        val childCount = group.childCount
        for (i in 0 until childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) {
                views.addAll(getViewsByTag(child, tag))
            }

            val tagObj = child.tag
            if (tagObj != null && tagObj == tag) {
                views.add(child)
            }
        }
        return views
    }

    fun CoroutineScope.launchPeriodicAsync(
        repeatMillis: Long,
        action: () -> Unit
    ): Deferred<Unit> = async {
        // With a positive interval the action runs, then the coroutine waits, until the job is
        // cancelled; delay is where cancellation is noticed. Zero or negative runs the action
        // once. A throwing action ends the Deferred with that exception.
        if (repeatMillis > 0) {
            while (isActive) {
                action()
                delay(repeatMillis)
            }
        } else {
            action()
        }
    }

    /* Set Local String Value */
    fun String.setST(value: String) {
        // apply writes to the "htmlStorage" preferences file in the background, and getST can
        // already see the value in memory.
        baseCtx.getSharedPreferences("htmlStorage", Context.MODE_PRIVATE).edit().putString(this, value).apply()
    }

    /* Get Local String Value */
    fun String.getST() =
        baseCtx.getSharedPreferences("htmlStorage", Context.MODE_PRIVATE).getString(this, null)

    /* Remove Local String Value */
    fun String.removeST() {
        baseCtx.getSharedPreferences("htmlStorage", Context.MODE_PRIVATE).edit().remove(this).apply()
    }

    /* Set Map String Value */
    fun String.setMap(value: String) {
        // Values live only in memory and are lost when the process ends, unlike the ST preferences
        // helpers above.
        htmlValueMap[this] = value
    }

    /* Get Map String Value */
    fun String.getMap() =
        htmlValueMap[this]

    /* Remove Map String Value */
    fun removeMap(key: String) {
        htmlValueMap.remove(key)
    }

    /* Get Json To Query String */
    fun getQueryString(jsonString: String): String {
        // Every pair is followed by '&' and values are appended as JSONObject.get gives them,
        // unencoded: {"a":1,"b":"x"} becomes "?a=1&b=x&", and an empty object gives "?".
        val queryDataString = StringBuilder("?")
        val json = JSONObject(jsonString)
        for (key in json.keys()) {
            queryDataString.append(key).append("=").append(json.get(key)).append("&")
        }

        return queryDataString.toString()
    }

    /* Update Activity All WebViews */
    fun updateAllViews(activity: Activity, type: Int) = with(activity) {
        try {
            findViewById<LinearLayout>(R.id.wv).let {
                // The children are copied into a list before the loop, so when type 2 removes all
                // views the loop still visits and destroys every WebView. Types 0 and 1 pause and
                // resume. Any exception, such as a child that is not a WebView, is silently
                // dropped.
                for (view in (0 until it.childCount).map { i -> it.getChildAt(i) as WebView }) {
                    when (type) {
                        0 -> view.onPause()
                        1 -> view.onResume()
                        2 -> {
                            view.destroy()
                            it.removeAllViews()
                            it.removeAllViewsInLayout()
                        }
                    }
                }
            }
        } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    fun Activity.isAppInstalled(packageName: String): Boolean {
        try {
            // Scans the full list of installed applications; any exception counts as not
            // installed.
            val installedApplications = packageManager.getInstalledApplications(0)
            val installedApp = installedApplications.find { it.packageName == packageName }
            return installedApp != null
        } catch (_: Exception) {}
        return false
    }

    fun getDomainName(url: String?): String {
        return try {
            val internetDomainName = InternetDomainName.from(URL(url).host).topPrivateDomain()
            val parts = (internetDomainName ?: url).toString().split(".")
            parts[0]
        } catch (_: Exception) { url ?: "" }
    }

    /* Get Local IP Address */
    fun getLocalIpAddress(): String? {
        try {
            // Returns the first non-loopback IPv4 address in interface order, or null when none
            // exists or listing fails with a SocketException.
            val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses: Enumeration<InetAddress> = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.getHostAddress()
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    /* Check Whether A Vpn Interface Is Up */
    fun isDnsRunning(): Boolean {
        try {
            val networkInterfaces: ArrayList<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            var ifName = ""
            // ifName holds the last up interface's name, so a down interface repeats a name
            // already checked; the result is true once an up interface's name contains tun, ppp or
            // pptp.
            for (netIf in networkInterfaces) {
                if (netIf.isUp) {
                    ifName = netIf.name
                }
                if (ifName.contains("tun") || ifName.contains("ppp") || ifName.contains("pptp") ) {
                    return true
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return false
    }

    fun wvVersion(): Int {
        // Takes the major part of Chrome's versionName, e.g. "120.0.6099.43" gives 120, and falls
        // back to 58 when the package info cannot be read.
        return wvVersion("com.android.chrome")?.split(".")?.get(0)?.toInt() ?: 58
    }

    fun wvVersion(packageName: String): String? {
        return try {
            baseCtx.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) {
            null
        }
    }

    fun openWebviewError(context: Context) = with(context) {
        // The context must be an AppCompatActivity, otherwise the cast throws; the dialog opens on
        // a black background, without back stack and with its webviewError flag set.
        val intent = Intent(this as AppCompatActivity, DialogActivity::class.java)
        intent.putExtra("params", "{\"bgColor\": \"#000000\", \"backStack\": false, \"webviewError\": true}")
        startActivity(intent)
    }
}
