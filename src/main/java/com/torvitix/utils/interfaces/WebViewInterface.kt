/*
 * Connects script running in a WebView to native Android features: page code calls the
 * @JavascriptInterface methods by name. Android runs those methods on a background thread, so most
 * of them post their work to the WebView's thread, while plain getters return values directly.
 * Fetches, store reads and ad loads are keyed by a caller-chosen key, and their results come back
 * through jsResolve or jsAndroidResolve, which load a script URL into this same WebView. State is
 * shared through static holders in Functions, the "htmlStorage" SharedPreferences file, and the
 * child WebViews in the R.id.wv container, which are tagged by id.
 */
package com.torvitix.utils.interfaces

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.palette.graphics.Palette

import com.android.volley.RequestQueue
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.common.html.HtmlEscapers
import com.google.gson.Gson
import com.ironsource.mediationsdk.IronSource
import com.jakewharton.processphoenix.ProcessPhoenix
import com.torvitix.DetailsActivity
import com.torvitix.DialogActivity
import com.torvitix.EmbedActivity
import com.torvitix.R
import com.torvitix.utils.dataclass.RequestData
import com.torvitix.utils.functions.Functions
import com.unity3d.services.core.properties.ClientProperties

import cz.msebera.android.httpclient.util.EncodingUtils

import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URL
import java.net.URLDecoder
import java.util.Collections
import java.util.HashMap

import kotlinx.coroutines.launch

/**
 * Holds one WebView and takes its context, which most methods cast to AppCompatActivity. A
 * non-activity context therefore makes those calls do nothing or throw inside their try blocks.
 */
class WebViewInterface(private val webView: WebView) {
    private val context = webView.context

    /**
     * Parses value as RequestData JSON and runs the fetch in the coroutine scope that Functions
     * keeps for key. If parsing or launching fails, the key is resolved right away with "null" and
     * isCached false, so the page's pending call still ends.
     */
    @JavascriptInterface
    fun runAsyncFetch(key: String, value: String) {
        this.webView.post {
            try {
                // trimIndent strips common leading whitespace, so indented multi-line JSON from
                // script parses the same as compact JSON.
                val data = Gson().fromJson(value.trimIndent(), RequestData::class.java)
                val coroutineScope = Functions.getCoroutineScope(key)
                try {
                    coroutineScope.launch { RunAsyncFetchJob(data, key, this@WebViewInterface, this@WebViewInterface) }
                } catch (e: Exception) {
                    this.jsResolve(key, "null", false)
                }
            } catch (_: Exception) {
                this.jsResolve(key, "null", false)
            }
        }
    }

    /**
     * The filter accepts every request, so this cancels all requests in the shared queue, not only
     * the ones started by this WebView.
     */
    @JavascriptInterface
    fun abortAndroidAsyncFetch() {
        this.webView.post {
            Functions.stringRequestQueue.queueRequest.cancelAll(RequestQueue.RequestFilter { true })
        }
    }

    /**
     * type 0 loads an IronSource interstitial and type 1 loads a Google Mobile Ads interstitial.
     * Any other type does nothing and resolves nothing. The listeners get this bridge and key so
     * they can report the outcome to the page. Only an exception resolves the key here, with "6"
     * and isCached true.
     */
    @JavascriptInterface
    fun runAsyncAds(key: String, id: String, type: Int) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity?
                if (ctx != null) {
                    if (type == 0) {
                        IronSource.init(ctx, id)
                        IronSource.loadInterstitial()
                        IronSource.setLevelPlayInterstitialListener(
                            LevelPlayListener(
                                this,
                                key
                            )
                        )
                    } else if (type == 1) {
                        MobileAds.initialize(ctx)
                        InterstitialAd.load(
                            ctx, id, AdRequest.Builder().build(),
                            AdLoadListener(ctx, this, key)
                        )
                    }
                }
            } catch (_: Exception) {
                this.jsResolve(key, "6", true)
            }
        }
    }

    /**
     * Launches the store job in the key's scope. If the launch throws, the key is resolved with an
     * empty JSON array "[]" so the page still gets a list.
     */
    @JavascriptInterface
    fun runAsyncStore(key: String) {
        this.webView.post {
            try {
                Functions.getCoroutineScope(key).launch { RunAsyncStoreJob(key, this@WebViewInterface) }
            } catch (_: Exception) {
                this.jsResolve(key, "[]", true)
            }
        }
    }

    @JavascriptInterface
    fun sendBroadCast(tag: String, data: String) {
        this.webView.post {
            Functions.sendBroadCast(this.context, tag, data)
        }
    }

    /**
     * Returns the numeric version code as a decimal string, because bridge results reach script as
     * strings or primitives.
     */
    @JavascriptInterface
    fun getVersionCode(): String {
        return Functions.pInfo.versionCode.toString()
    }

    @JavascriptInterface
    fun getWebBaseUrl(): String {
        return Functions.webBaseUrl
    }

    @JavascriptInterface
    fun getFetchValue(key: String): String {
        return Functions.getFetchValue(key)
    }

    /**
     * Returns a fixed string rather than the app's real package name. visibility() below returns
     * the actual package name.
     */
    @JavascriptInterface
    fun getAppId(): String {
        return "androidx.multidex"
    }

    /**
     * Runs on the bridge thread, not posted, so the download and decode block the calling script
     * until they finish or the 20-second connect timeout passes. Any failure, including a null
     * bitmap from an undecodable stream, returns "0".
     */
    @JavascriptInterface
    fun getImageColor(url: String): String {
        try {
            val conn = URL(url).openConnection()
            conn.connectTimeout = 20000
            conn.useCaches = true
            conn.defaultUseCaches = true
            val bitmap = conn.getInputStream().use { BitmapFactory.decodeStream(it) }
            // The default of 0 comes back when Palette finds no swatch, so 0 means "no color". An
            // opaque black result (0xFF000000) is not 0 and still gives "#000000".
            val color = Palette.from(bitmap).generate().getDominantColor(0)
            // Masking drops the alpha byte before formatting. For example, 0xFF336699 becomes
            // 0x336699 and prints as "#336699".
            return if (color == 0) "0" else String.format("#%06X", 0xFFFFFF and color)
        } catch (_: Exception) {
            return "0"
        }
    }

    @JavascriptInterface
    fun putStorage(key: String, itemId: String, value: String) {
        this.webView.post {
            Functions.getMemoryStore(key).putStoreValue(itemId, value)
        }
    }

    /**
     * Unlike the three-argument form, this form HTML-escapes content before storing it and passes
     * an expiry time to the memory store.
     */
    @JavascriptInterface
    fun putStorage(key: String, itemId: String, timeExpire: Long, content: String) {
        this.webView.post {
            Functions.getMemoryStore(key)
                .putStoreValue(itemId, timeExpire, HtmlEscapers.htmlEscaper().escape(content))
        }
    }

    @JavascriptInterface
    fun removeStorage(key: String, itemId: String) {
        this.webView.post {
            Functions.getMemoryStore(key).removeStoreValue(itemId)
        }
    }

    @JavascriptInterface
    fun clearStorage(key: String) {
        this.webView.post {
            Functions.getMemoryStore(key).clearStoreAllValues()
        }
    }

    @JavascriptInterface
    fun finishActivity() {
        this.webView.post {
            (this.context as AppCompatActivity?)?.finish()
        }
    }

    /**
     * Finishes the activity, then shows the offline message one second later. Functions.baseCtx is
     * used for the toast because the activity is already finished by then. Handler() without
     * arguments binds to the current looper, which is the UI thread because this runs inside post.
     */
    @JavascriptInterface
    fun finishErrorActivity() {
        this.webView.post {
            val ctx = this.context as AppCompatActivity?
            if (ctx != null) {
                ctx.finish()
                Handler().postDelayed({
                    Toast.makeText(
                        Functions.baseCtx,
                        Functions.getRes.getString(R.string.offline), Toast.LENGTH_LONG
                    ).show()
                }, 1000)
            }
        }
    }

    /**
     * ProcessPhoenix restarts the whole app process, so all in-memory state, including Functions'
     * maps and stores, is lost.
     */
    @JavascriptInterface
    fun restartApp() {
        this.webView.post {
            ProcessPhoenix.triggerRebirth(this.context)
        }
    }

    // Reports whether a tunnel-style (VPN) network interface is up.
    @JavascriptInterface
    fun isDnsRunning(): Boolean {
        // Walks every interface and keeps the name of the most recent one that is up. A name
        // containing "tun", "ppp" or "pptp" (for example "tun0") returns true at once. A
        // SocketException is printed and treated as false.
        try {
            val networkInterfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            var ifaceName = ""
            for (networkInterface in networkInterfaces) {
                if (networkInterface.isUp) ifaceName = networkInterface.name
                if (ifaceName.contains("tun") || ifaceName.contains("ppp") || ifaceName.contains("pptp"))
                    return true
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Scans the installed application list for an exact package-name match. The list is subject to
     * Android's package visibility rules, and any exception yields false.
     */
    @JavascriptInterface
    fun checkPackage(packageName: String): Boolean {
        try {
            val packages =
                this.context.packageManager.getInstalledApplications(0)
            return packages.firstOrNull { it.packageName == packageName } != null
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * Starts the named activity directly with an explicit component. If the component is missing
     * or not exported, startActivity throws and the call is silently dropped.
     */
    @JavascriptInterface
    fun startExternalApp(packageName: String, className: String) {
        this.webView.post {
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.component = ComponentName(packageName, className)
                this.context.startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB". Malformed input throws and is
     * ignored, leaving the current bar color unchanged.
     */
    @JavascriptInterface
    fun changeStatusBarColor(hex: String) {
        this.webView.post { try {
            val ctx = this.context as AppCompatActivity?
            ctx?.window?.statusBarColor = Color.parseColor(hex)
        } catch (_: Exception) {} }
    }

    @JavascriptInterface
    fun changeNavigationBarColor(hex: String) {
        this.webView.post { try {
            val ctx = this.context as AppCompatActivity?
            ctx?.window?.navigationBarColor = Color.parseColor(hex)
        } catch (_: Exception) {} }
    }

    @JavascriptInterface
    fun loadLink(url: String) {
        this.webView.post {
            this.webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun loadErrorLink(url: String) {
        this.webView.post {
            this.webView.loadUrl(Functions.rootData.getFinalErrorLink(url))
        }
    }

    /**
     * Acts only when the host activity is an EmbedActivity. It swaps this WebView's clients for
     * ones carrying the decoded js, the raw request JSON and type, then reloads this same WebView
     * with the requested page.
     */
    @JavascriptInterface
    fun loadWebView(value: String) {
        this.webView.post {
            try {
                val data = Gson().fromJson(value.trimIndent(), RequestData::class.java)
                val method = data.method
                // params and url arrive URL-encoded inside the JSON and are decoded before use. A
                // malformed percent sequence throws and abandons the whole call.
                val params = URLDecoder.decode(data.params)
                val url = URLDecoder.decode(data.url)
                val type = data.type
                val js = Functions.decode(data.js)
                val headers: MutableMap<String, String> = HashMap()
                // The Referer is set to the target URL itself and is sent only on the GET path.
                // postUrl has no header argument.
                headers["Referer"] = url
                if (this.context is EmbedActivity) {
                    this.webView.webViewClient = LoadWebViewClient(this, js, value, type)
                    this.webView.webChromeClient = LoadWebChromeClient()
                    // method 0 means GET. Every other value posts params as the request body.
                    if (method == 0) {
                        this.webView.loadUrl(url, headers)
                    } else {
                        this.webView.postUrl(url, EncodingUtils.getBytes(params, "BASE64"))
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Adds a hidden WebView to the R.id.wv container, tagged with data.id. It stays INVISIBLE
     * until showWv(id) is called, and showWv, hideWv and deleteWv find it by that tag. Calling
     * this twice with the same id adds two views that share the tag.
     */
    @JavascriptInterface
    fun createWv(value: String) {
        this.webView.post { try {
            val data = Gson().fromJson(value.trimIndent(), RequestData::class.java)
            val id = data.id
            val method = data.method
            val params = URLDecoder.decode(data.params)
            val url = URLDecoder.decode(data.url)
            val type = data.type
            val js = Functions.decode(data.js)
            val ctx = this.context as AppCompatActivity
            val webViews = ctx.findViewById<LinearLayout>(R.id.wv)
            val newWebView = WebView(this.context)
            val headers: MutableMap<String, String> = HashMap()
            headers["Referer"] = url
            // Functions.defaultSettings must run before the clients are set and the URL is loaded,
            // so the new view loads with those settings in place.
            Functions.defaultSettings(newWebView)
            newWebView.tag = id
            newWebView.visibility = View.INVISIBLE
            newWebView.webViewClient = CreateWebViewClient(newWebView, js, value, type)
            newWebView.webChromeClient = CreateWebChromeClient()
            webViews.addView(newWebView)
            if (method == 0) {
                newWebView.loadUrl(url, headers)
            } else {
                newWebView.postUrl(url, EncodingUtils.getBytes(params, "BASE64"))
            }
        } catch (_: Exception) {} }
    }

    /**
     * Destroys each tagged view before detaching it from its parent. Functions.removeMap(id) runs
     * even when no view matched.
     */
    @JavascriptInterface
    fun deleteWv(id: String) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity
                val webViews = ctx.findViewById<LinearLayout>(R.id.wv)
                val foundWebViews = Functions.getViewsByTag(webViews, id)
                if (foundWebViews.isNotEmpty()) {
                    for (element in foundWebViews) {
                        val wv = element as WebView
                        wv.destroy()
                        val parent = wv.parent as ViewGroup
                        parent.removeView(element)
                    }
                }
                Functions.removeMap(id)
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun showWv(id: String) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity
                val webViews = ctx.findViewById<LinearLayout>(R.id.wv)
                val foundWebViews = Functions.getViewsByTag(webViews, id)
                for (element in foundWebViews) {
                    element.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun hideWv(id: String) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity
                val webViews = ctx.findViewById<LinearLayout>(R.id.wv)
                val foundWebViews = Functions.getViewsByTag(webViews, id)
                for (element in foundWebViews) {
                    element.visibility = View.INVISIBLE
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A duration of 0 equals Snackbar.LENGTH_LONG. The layout params are copied into
     * FrameLayout.LayoutParams so gravity can pin the bar to the bottom, and padding is moved from
     * the bar to its text.
     */
    @JavascriptInterface
    fun showActionSnackBar(message: String) {
        this.webView.post {
            val ctx = this.context as AppCompatActivity?
            if (ctx != null) {
                val snackBar = Snackbar.make(ctx.findViewById(R.id.content), message, 0)
                val params = FrameLayout.LayoutParams(snackBar.view.layoutParams)
                val snackBarText = snackBar.view.findViewById<TextView>(R.id.snackbar_text)
                snackBarText.setTextColor(Functions.getRes.getColor(R.color.cc, null))
                snackBarText.setPadding(Functions.getRes.getDimensionPixelOffset(R.dimen._5sdp), 0, Functions.getRes.getDimensionPixelOffset(R.dimen._5sdp), 0)
                params.gravity = Gravity.BOTTOM
                snackBar.view.setPadding(0, 0, 0, 0)
                snackBar.view.layoutParams = params
                snackBar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                snackBar.show()
            }
        }
    }

    @JavascriptInterface
    fun showToast(message: String) {
        this.webView.post {
            val ctx = this.context as AppCompatActivity?
            if (ctx != null) {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    @JavascriptInterface
    fun openDetails(data: String) {
        this.webView.post {
            val ctx = this.context as AppCompatActivity?
            if (ctx != null) {
                val startActivityIntent = Intent(this.context, DetailsActivity::class.java)
                startActivityIntent.putExtra("params", data)
                startActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                ctx.startActivity(startActivityIntent)
            }
        }
    }

    /**
     * newTask chooses FLAG_ACTIVITY_NEW_TASK. Otherwise FLAG_ACTIVITY_SINGLE_TOP reuses a
     * DialogActivity already on top instead of stacking a new one.
     */
    @JavascriptInterface
    fun openDialog(data: String, newTask: Boolean) {
        this.webView.post {
            val ctx = this.context as AppCompatActivity?
            if (ctx != null) {
                val startActivityIntent = Intent(this.context, DialogActivity::class.java)
                startActivityIntent.putExtra("params", data)
                startActivityIntent.flags =
                    if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK else Intent.FLAG_ACTIVITY_SINGLE_TOP
                ctx.startActivity(startActivityIntent)
            }
        }
    }

    /**
     * When embed is true, the URL is first rewritten through rootData.getFinalEmbedLink before
     * being passed to EmbedActivity as "params".
     */
    @JavascriptInterface
    fun openEmbed(url: String, embed: Boolean) {
        this.webView.post {
            var finalUrl = url
            if (embed) finalUrl = Functions.rootData.getFinalEmbedLink(url)
            val ctx = this.context as AppCompatActivity?
            if (ctx != null) {
                val startActivityIntent = Intent(this.context, EmbedActivity::class.java)
                startActivityIntent.putExtra("params", finalUrl)
                startActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                ctx.startActivity(startActivityIntent)
            }
        }
    }

    @JavascriptInterface
    fun openLink(url: String) {
        this.webView.post {
            try {
                (this.context as AppCompatActivity?)?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW
                    ).setData(Uri.parse(url))
                )
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun openText(text: String) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity?
                if (ctx != null) {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                    sendIntent.type = "text/plain"
                    // A null chooser title lets the system use its default share sheet title.
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    ctx.startActivity(shareIntent)
                }
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun openVideo(url: String) {
        this.webView.post {
            try {
                (this.context as AppCompatActivity?)?.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(url), "video/*")
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * When packageName is installed, the URL is opened in that app. If it is not installed, type
     * chooses the fallback: 1 opens the URL in any handler, 2 opens the Play Store page for the
     * package, and 0 shares the URL as text. Any other type does nothing. openLink and openText
     * post again, so they run on a later pass of the UI thread.
     */
    @JavascriptInterface
    fun openInApp(url: String, packageName: String, type: Int) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity?
                if (ctx != null) {
                    if (this.checkPackage(packageName)) {
                        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        appIntent.setPackage(packageName)
                        ctx.startActivity(appIntent)
                    } else if (type != 0) {
                        if (type == 1) {
                            this.openLink(url)
                        } else if (type == 2) {
                            // The market: scheme needs a store app. Without one,
                            // ActivityNotFoundException falls back to the web page for the same
                            // package.
                            try {
                                ctx.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$packageName")
                                    )
                                )
                            } catch (e: ActivityNotFoundException) {
                                ctx.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                    )
                                )
                            }
                        }
                    } else {
                        this.openText(url)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The download is queued only when fileName resolves inside the public Downloads directory. A
     * name such as "../x.mp4" is rejected without any message, and the toast appears only after
     * enqueue succeeds.
     */
    @JavascriptInterface
    fun downloadFile(url: String, fileName: String) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity?
                if (ctx != null && this.isInsideDownloads(fileName)) {
                    val downloadManager =
                        ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(
                        DownloadManager.Request(Uri.parse(url))
                            .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            )
                            .setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                fileName
                            )
                    )
                    Toast.makeText(
                        this.context,
                        Functions.getRes.getString(R.string.downloadStarted),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * canonicalFile resolves ".." and symlinks before the prefix test. For example, with a base of
     * /storage/emulated/0/Download, "a.mp4" gives /storage/emulated/0/Download/a.mp4, which
     * passes. "../a.mp4" gives /storage/emulated/0/a.mp4, which fails.
     */
    private fun isInsideDownloads(fileName: String): Boolean {
        val baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
        val target = File(baseDir, fileName).canonicalFile
        // Adding the separator stops a sibling such as ".../Downloads2" from matching the prefix
        // ".../Download", and it also rejects a target equal to the base itself.
        return target.path.startsWith(baseDir.path + File.separator)
    }

    @JavascriptInterface
    fun show() {
        this.webView.post {
            this.webView.visibility = View.VISIBLE
        }
    }

    @JavascriptInterface
    fun hide() {
        this.webView.post {
            this.webView.visibility = View.INVISIBLE
        }
    }

    @JavascriptInterface
    fun onPause() {
        this.webView.post {
            this.webView.onPause()
        }
    }

    @JavascriptInterface
    fun onResume() {
        this.webView.post {
            this.webView.onResume()
        }
    }

    /**
     * Reads visibility directly on the bridge thread. A show() or hide() that is still queued is
     * not reflected yet.
     */
    @JavascriptInterface
    fun isShowed(): Boolean {
        return this.webView.visibility == View.VISIBLE
    }

    // Falls back to the current time when the device id is unavailable.
    @JavascriptInterface
    @SuppressLint("HardwareIds")
    fun createUUID(): String {
        // The !! turns a null ANDROID_ID into an exception, so both a null id and a failed lookup
        // return the current time in milliseconds. That fallback value differs on every call.
        return try {
            Settings.Secure.getString(this.context.contentResolver, Settings.Secure.ANDROID_ID)!!
        } catch (_: Exception) {
            System.currentTimeMillis().toString()
        }
    }

    /**
     * The write is posted and applied asynchronously, while getST reads right away on the calling
     * thread. A getST issued immediately after setST may still see the old value.
     */
    @JavascriptInterface
    fun setST(key: String, value: String) {
        this.webView.post {
            this.context.getSharedPreferences("htmlStorage", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply()
        }
    }

    @JavascriptInterface
    fun getST(key: String): String? {
        return this.context
            .getSharedPreferences("htmlStorage", Context.MODE_PRIVATE)
            .getString(key, null)
    }

    @JavascriptInterface
    fun removeST(key: String) {
        this.webView.post {
            this.context.getSharedPreferences("htmlStorage", Context.MODE_PRIVATE)
                .edit().remove(key).apply()
        }
    }

    /**
     * setMap, getMap and removeMap touch Functions.htmlValueMap directly on the bridge thread
     * without posting, unlike the other storage methods.
     */
    @JavascriptInterface
    fun setMap(key: String, value: String) {
        Functions.htmlValueMap[key] = value
    }

    @JavascriptInterface
    fun getMap(key: String): String? {
        return Functions.htmlValueMap[key]
    }

    @JavascriptInterface
    fun removeMap(key: String) {
        Functions.htmlValueMap.remove(key)
    }

    @JavascriptInterface
    fun printR(message: String) {
        this.webView.post {
            Functions.printR(message)
        }
    }

    /**
     * Applies one action to every child (0 pauses, 1 resumes, 2 destroys, any other value does
     * nothing), then removes all children in every case. A child that is not a WebView throws at
     * the cast, which skips the removal entirely.
     */
    @JavascriptInterface
    fun removeAllViews(type: Int) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity
                val webViews = ctx.findViewById<LinearLayout>(R.id.wv)
                val count = webViews.childCount
                for (i in 0 until count) {
                    val wv = webViews.getChildAt(i) as WebView
                    if (type == 0) {
                        wv.onPause()
                    } else if (type == 1) {
                        wv.onResume()
                    } else if (type == 2) {
                        wv.destroy()
                    }
                }
                // removeAllViewsInLayout runs after removeAllViews. Once the first call has
                // emptied the container, it has no children left to remove.
                webViews.removeAllViews()
                webViews.removeAllViewsInLayout()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Sets the EmbedActivity flag, which that activity reads elsewhere. In any other activity the
     * call has no effect.
     */
    @JavascriptInterface
    fun isBlockedHref(isBlockedHref: Boolean) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity
                if (ctx is EmbedActivity) ctx.isBlockedHref = isBlockedHref
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun isLoaded(isLoaded: Boolean) {
        this.webView.post {
            try {
                val ctx = this.context as AppCompatActivity
                if (ctx is EmbedActivity) ctx.isLoaded = isLoaded
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Stores the DNS pair only when both values are non-empty. The broadcast with action 9 to
     * "MainActivity" is sent every time, so an empty pair still triggers it. setST posts again, so
     * the saves run after this block.
     */
    @JavascriptInterface
    fun toggleDns(dns1: String, dns2: String) {
        this.webView.post {
            if (dns1 != "" && dns2 != "") {
                this.setST("dns1", dns1)
                this.setST("dns2", dns2)
            }
            this.sendBroadCast("MainActivity", "{ \"action\": 9 }")
        }
    }

    /**
     * Returns true only for an active network with a cellular, Wi-Fi or Ethernet transport. No
     * active network, or only other transports, gives false.
     */
    @JavascriptInterface
    fun isOnline(): Boolean {
        val conn = this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = conn.getNetworkCapabilities(conn.activeNetwork)
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return true
            }
        }
        return false
    }

    @JavascriptInterface
    fun wvVersion(): Int {
        return Functions.wvVersion()
    }

    /**
     * 0 follows the sensor in any orientation, 1 locks to sensor-driven landscape, and 2 returns
     * control to the system. Other values leave the orientation unchanged.
     */
    @JavascriptInterface
    fun autoRotate(type: Int) {
        this.webView.post {
            val ctx = this.context as AppCompatActivity
            if (type == 0) {
                ctx.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else if (type == 1) {
                ctx.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else if (type == 2) {
                ctx.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    /**
     * Returns the package name taken from the application context held by the Unity
     * ClientProperties class.
     */
    @JavascriptInterface
    fun visibility(): String {
        return ClientProperties.getApplicationContext().packageName
    }

    /**
     * Sends an async result back to the page by loading the URL that Functions.jsResolve builds
     * for this key. The post keeps loadUrl on the WebView's thread when this is called from a
     * coroutine or ad listener.
     */
    internal fun jsResolve(key: String, result: String, isCached: Boolean) {
        this.webView.post {
            this.webView.loadUrl(Functions.jsResolve(key, result, isCached))
        }
    }

    /**
     * Same route as jsResolve, but without a result argument: Functions.jsAndroidResolve builds
     * the URL from the key and cache flag alone.
     */
    internal fun jsAndroidResolve(key: String, isCached: Boolean) {
        this.webView.post {
            this.webView.loadUrl(Functions.jsAndroidResolve(key, isCached))
        }
    }
}
