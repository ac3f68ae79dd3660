/*
 * Calls the methods reached through webView.wv, as a page would, and checks their effect on the
 * Android side. That means intents the activity started, toasts, the snackbar, bar colours,
 * orientation, WebView state, device and network info, and stored values. Calls that touch the UI
 * are followed by idle() before their effects are checked. Started intents are read back through
 * nextStarted, and install registers a package so checkPackage and openInApp can find it.
 */
package com.torvitix

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.jakewharton.processphoenix.ProcessPhoenix
import com.sun.net.httpserver.HttpServer
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.functions.Functions.rootData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val wv = webView.wv

    /**
     * Each call removes the intent it returns, so successive calls walk from newer to older.
     */
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Registers a package with an ApplicationInfo of the same name, which checkPackage then
     * reports as present.
     */
    private fun install(name: String) = shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name }
    })

    @Test
    fun outsideAppsOpenFromThePage() {
        wv.openLink("https://site.example/a")
        wv.openVideo("https://site.example/v.mp4")
        wv.openText("shared text")
        wv.startExternalApp("other.app", "other.app.Main")
        idle()
        // The newest started intent comes first.
        assertEquals("other.app.Main", nextStarted().component!!.className)
        val share = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("shared text", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("video/*", nextStarted().type)
        assertEquals("https://site.example/a", nextStarted().dataString)

        install("player.app")
        assertTrue(wv.checkPackage("player.app"))
        assertFalse(wv.checkPackage("missing.app"))
        // With the app installed, mode 2 sends the link straight to that package.
        wv.openInApp("https://site.example/b", "player.app", 2)
        idle()
        assertEquals("player.app", nextStarted().`package`)
        wv.openInApp("https://site.example/b", "missing.app", 0)
        wv.openInApp("https://site.example/b", "missing.app", 1)
        wv.openInApp("https://site.example/b", "missing.app", 2)
        idle()
        // Share (0) and link (1) go through openText and openLink, which post once more.
        assertEquals("https://site.example/b", nextStarted().dataString)
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().action)
        assertEquals("market://details?id=missing.app", nextStarted().dataString)

        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // A file name with ../ segments produces no download request, while a bare name produces
        // one plus the downloadStarted toast.
        wv.downloadFile("https://site.example/f.zip", "../../escape.zip")
        idle()
        assertEquals(0, downloads.requestCount)
        wv.downloadFile("https://site.example/f.zip", "f.zip")
        idle()
        assertEquals(1, downloads.requestCount)
        assertEquals(activity.getString(R.string.downloadStarted), ShadowToast.getTextOfLatestToast())

        wv.finishActivity()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePageDrivesItsScreen() {
        wv.showToast("hello")
        wv.showActionSnackBar("snack")
        // Valid hex colours are expected on the window's status and navigation bars after idle.
        wv.changeStatusBarColor("#123456")
        wv.changeNavigationBarColor("#654321")
        // A colour the parser refuses leaves the bars as they were.
        wv.changeStatusBarColor("")
        wv.changeNavigationBarColor("blue-ish")
        // autoRotate(1) is expected to request SENSOR_LANDSCAPE.
        wv.autoRotate(1)
        // After hide and onPause, isShowed is false and the WebView's own onPause has run; show
        // and onResume reverse both.
        wv.hide()
        wv.onPause()
        idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        val snack = activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)
        assertEquals("snack", snack.text.toString())
        assertEquals(activity.getColor(R.color.cc), snack.currentTextColor)
        assertEquals(Color.parseColor("#123456"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#654321"), activity.window.navigationBarColor)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertFalse(wv.isShowed())
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        wv.show()
        wv.onResume()
        idle()
        assertTrue(wv.isShowed())
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(shadowOf(webView).wasOnResumeCalled())

        wv.loadLink("https://site.example/next")
        idle()
        assertEquals("https://site.example/next", webView.lastUrl)
        // The error variant loads rootData.getFinalErrorLink of the given link, not the link
        // itself.
        wv.loadErrorLink("https://site.example/next")
        idle()
        assertEquals(rootData.getFinalErrorLink("https://site.example/next"), webView.lastUrl)

        // restartApp is expected to start ProcessPhoenix's activity.
        wv.restartApp()
        idle()
        assertEquals(ProcessPhoenix::class.java.name, nextStarted().component!!.className)
        wv.finishErrorActivity()
        idle()
        assertTrue(activity.isFinishing)
        // The offline toast is checked only after the main looper's clock is advanced by a second
        // past finishErrorActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(activity.getString(R.string.offline), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePageReadsInfoAndKeepsSmallValues() {
        assertEquals("1", wv.getVersionCode())
        assertEquals(Functions.webBaseUrl, wv.getWebBaseUrl())
        assertEquals("androidx.multidex", wv.getAppId())
        assertEquals(58, wv.wvVersion())
        assertEquals(activity.packageName, wv.visibility())
        assertFalse(wv.isDnsRunning())
        // createUUID is expected to return ANDROID_ID as stored in secure settings.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        assertEquals("device-1", wv.createUUID())

        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Only the active network's capabilities are swapped: with a WiFi transport isOnline is
        // true, and with no transport it is false.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        assertTrue(wv.isOnline())
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(wv.isOnline())

        // Every pixel is 0x3060C8, so whichever pixels are sampled, the expected answer is that
        // value as an uppercase #RRGGBB string.
        val png = ByteArrayOutputStream().also {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, 0x3060C8)
            ImageIO.write(image, "png", it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, read back from server.address. Only /image.png
        // is served, so /missing.png shows that a failed load answers "0".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("#3060C8", wv.getImageColor("$base/image.png"))
            assertEquals("0", wv.getImageColor("$base/missing.png"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }

        // setST and removeST are checked after idle(), while the map calls below are checked right
        // away.
        wv.setST("theme", "dark")
        idle()
        assertEquals("dark", wv.getST("theme"))
        wv.removeST("theme")
        idle()
        assertNull(wv.getST("theme"))
        wv.setMap("k", "v")
        assertEquals("v", wv.getMap("k"))
        wv.removeMap("k")
        assertNull(wv.getMap("k"))
    }
}
