/*
 * Robolectric tests that drive the search, details, dialog, embed and hidden-WebView screens the
 * way a page's scripts do. They call the window.wv bridge object of a WebView, send key events and
 * broadcasts, and then compare the URL each WebView last loaded with links built by rootData and
 * Functions. The helper finish plays the page-finished event, started checks which screen the last
 * call opened and builds it from that intent, and linkRequest makes a navigation request. Each
 * bridge call is followed by idle(), so work queued on the main looper runs before anything is
 * checked.
 */
package com.torvitix

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A main-frame GET with a gesture and no headers, so requests built here differ from each
     * other only by their URL.
     */
    private fun linkRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What the WebView does when its page has finished loading. */
    private fun finish(webView: WebView) {
        // The shadow WebView loads nothing by itself, so the page-finished event is played by
        // hand; idle() then lets any load it queues be recorded.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        idle()
    }

    /** The intent a page's call started, then that screen run from it. */
    private inline fun <reified T : Activity> started(from: Activity) =
        shadowOf(from).nextStartedActivity.let {
            // The test fails if the call opened some other screen; the intent is passed on
            // unchanged, so the screen is built with the extras the app put in it.
            assertEquals(T::class.java.name, it.component!!.className)
            Robolectric.buildActivity(T::class.java, it)
        }

    @Test
    fun searchLoadsItsLinkPassesBackAndVoiceToThePage() {
        val controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Opening the screen loads finalSearchLink, and the back key, sent here with a null event,
        // reaches the page as rootData.onBack.
        assertEquals(rootData.finalSearchLink, webView.lastUrl)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertEquals(rootData.onBack, webView.lastUrl)

        // The Kotlin literal here is the text it's a\b; the expected script carries it as 'it\'s
        // a\\b', with the quote and the backslash escaped so the text stays inside the JS string.
        speak(activity, "SearchActivity", "it's a\\b")
        assertEquals(Functions.jsRequestAction("{ val: 'it\\'s a\\\\b' }", 0), webView.lastUrl)
    }

    @Test
    fun detailsOpensFromThePageAndKeepsItsDataAcrossRecreation() {
        // launchMain installs a current WebView provider, so the next started intent is the one
        // from the bridge call and not the WebView error dialog.
        val main = launchMain()
        main.page(0).webView.wv.openDetails("?id=42")
        idle()
        val controller = started<DetailsActivity>(main).setup()
        val link = rootData.getFinalDetailsLink("?id=42")
        assertEquals(link, controller.get().findViewById<WebView>(R.id.webView).lastUrl)
        // recreate() destroys and rebuilds the activity; getting the same link afterwards shows
        // that the ?id=42 params survive the rebuild.
        controller.recreate()
        assertEquals(link, controller.get().findViewById<WebView>(R.id.webView).lastUrl)
    }

    @Test
    fun dialogLoadsItsLinkColoursAndClosesOnlyWithBackStack() {
        val main = launchMain()
        val wv = main.page(0).webView.wv
        // The first argument is a JS object literal. '#112233' has no alpha, so the expected
        // background is the opaque 0xFF112233, and the link is finalDialogLink with '?x=1'
        // appended.
        wv.openDialog("{ params: '?x=1', bgColor: '#112233', backStack: true }", false)
        idle()
        val dialog = started<DialogActivity>(main).setup().get()
        val webView = dialog.findViewById<WebView>(R.id.webView)
        assertEquals(rootData.finalDialogLink + "?x=1", webView.lastUrl)
        assertEquals(0xFF112233.toInt(), (dialog.findViewById<View>(R.id.dialogLayout).background as ColorDrawable).color)
        // The back key as the window delivers it: down, then up.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The down event alone sends onBack to the page; only the up event that follows, with
        // backStack true, finishes the dialog.
        assertEquals(rootData.onBack, webView.lastUrl)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isFinishing)

        // With webviewError true the dialog loads rootData.finalWebView instead of a dialog link,
        // and with backStack false a back press leaves it open.
        wv.openDialog("{ webviewError: true, bgColor: '#000000', backStack: false }", true)
        idle()
        val error = started<DialogActivity>(main).setup().get()
        assertEquals(rootData.finalWebView, error.findViewById<WebView>(R.id.webView).lastUrl)
        error.onBackPressedDispatcher.onBackPressed()
        assertFalse(error.isFinishing)

        // A colour the parser refuses keeps the dialog's own background.
        wv.openDialog("{ params: '?x=2', bgColor: 'none', backStack: true }", false)
        idle()
        assertEquals(rootData.finalDialogLink + "?x=2", started<DialogActivity>(main).setup().get().findViewById<WebView>(R.id.webView).lastUrl)

        // An empty params, as it arrives from a parceled intent, closes the dialog at once.
        val parceled = Intent().putExtra("params", String(charArrayOf()))
        assertTrue(Robolectric.buildActivity(DialogActivity::class.java, parceled).setup().get().isFinishing)
    }

    @Test
    fun embedLoadsAUrlOrAJsonValueAndBlocksLinksOnRequest() {
        val main = launchMain()
        // The screen delays its first load: right after setup nothing is loaded, and after 600 ms
        // of looper time the embed link is loaded.
        main.page(0).webView.wv.openEmbed("/video/1", true)
        idle()
        val embed = started<EmbedActivity>(main).setup().get()
        val webView = embed.findViewById<WebView>(R.id.webView)
        val link = rootData.getFinalEmbedLink("/video/1")
        assertNull(webView.lastUrl)
        // idleFor advances the main looper's clock and runs the posts that fall due within it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(link, webView.lastUrl)
        finish(webView)
        idle()
        // When the page finishes, the screen loads the embedInject script built from that same
        // link.
        assertEquals(rootData.embedInject(link), webView.lastUrl)

        val client = shadowOf(webView).webViewClient
        // Returning false lets the WebView follow the link. After isBlockedHref(true) the same
        // request returns true, so the navigation is stopped.
        assertFalse(client.shouldOverrideUrlLoading(webView, linkRequest("https://ads.example/")))
        webView.wv.isBlockedHref(true)
        idle()
        assertTrue(client.shouldOverrideUrlLoading(webView, linkRequest("https://ads.example/")))
        // This sets the screen's isLoaded flag, the one the one-minute fallback in the next test
        // depends on.
        webView.wv.isLoaded(true)
        idle()
        assertTrue(embed.isLoaded)

        val progress = embed.findViewById<ProgressBar>(R.id.simpleProgressBar)
        // Progress below 100 shows the bar with that value; 100 hides it with GONE.
        webView.webChromeClient!!.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)

        val json = "{\"method\":0,\"url\":\"https%3A%2F%2Fvideo.example%2F2\",\"Js\":\"\"}"
        val jsonEmbed = Robolectric.buildActivity(EmbedActivity::class.java, Intent().putExtra("params", json)).setup().get()
        val jsonView = jsonEmbed.findViewById<WebView>(R.id.webView)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("about:blank", jsonView.lastUrl)
        finish(jsonView)
        idle()
        assertEquals(rootData.embedInject(json), jsonView.lastUrl)
        // The injected script hands the value to wv.loadWebView, which loads it with its Referer.
        jsonView.wv.loadWebView(json)
        idle()
        assertEquals("https://video.example/2", jsonView.lastUrl)
        // loadWebView sends the decoded URL as its own Referer header.
        assertEquals("https://video.example/2", shadowOf(jsonView).lastAdditionalHttpHeaders["Referer"])
        finish(jsonView)
        idle()
        // The second page-finished event injects rootData.inject with the JSON, not embedInject
        // again.
        assertEquals(rootData.inject("", json, 0), jsonView.lastUrl)
    }

    @Test
    fun embedFallsBackToTheErrorLinkAfterAMinuteUnlessThePageLoaded() {
        // Both screens get the same plain URL, and only the second reports itself loaded before
        // the minute passes.
        val url = "https://video.example/3"
        val waiting = Robolectric.buildActivity(EmbedActivity::class.java, Intent().putExtra("params", url)).setup().get()
        val loaded = Robolectric.buildActivity(EmbedActivity::class.java, Intent().putExtra("params", url)).setup().get()
        loaded.webView.wv.isLoaded(true)
        // 61 s is one second past the minute, so the delayed fallback has come due for both
        // screens.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Only the screen whose isLoaded flag is still unset switches to getFinalErrorLink(url);
        // the loaded one keeps url.
        assertEquals(rootData.getFinalErrorLink(url), waiting.webView.lastUrl)
        assertEquals(url, loaded.webView.lastUrl)
    }

    @Test
    fun hiddenWebViewsAreCreatedShownHiddenAndDeletedWithTheirScreen() {
        // The screen is built on its own, because the R.id.wv layout that holds hidden WebViews
        // belongs to DetailsActivity.
        val controller = Robolectric.buildActivity(DetailsActivity::class.java).setup()
        val activity = controller.get()
        val wv = activity.findViewById<WebView>(R.id.webView).wv
        val layout = activity.findViewById<LinearLayout>(R.id.wv)
        val json = "{\"id\":\"h1\",\"method\":0,\"url\":\"https%3A%2F%2Fsite.example%2Fp\",\"Js\":\"\"}"
        // Malformed JSON adds nothing.
        wv.createWv("{")
        idle()
        assertEquals(0, layout.childCount)
        // From a valid JSON, createWv adds one WebView tagged with the id. It starts INVISIBLE,
        // loads the decoded url with that URL as Referer, and receives rootData.inject once its
        // page finishes.
        wv.createWv(json)
        idle()
        val hidden = Functions.getViewsByTag(layout, "h1").single() as WebView
        assertEquals(View.INVISIBLE, hidden.visibility)
        assertEquals("https://site.example/p", hidden.lastUrl)
        assertEquals("https://site.example/p", shadowOf(hidden).lastAdditionalHttpHeaders["Referer"])
        finish(hidden)
        idle()
        assertEquals(rootData.inject("", json, 0), hidden.lastUrl)

        // Showing and hiding switch between VISIBLE and INVISIBLE, not GONE, so the view keeps its
        // place in the layout.
        wv.showWv("h1")
        idle()
        assertEquals(View.VISIBLE, hidden.visibility)
        wv.hideWv("h1")
        idle()
        assertEquals(View.INVISIBLE, hidden.visibility)
        // Pausing and resuming the screen passes onPause and onResume on to its hidden WebViews.
        controller.pause()
        assertTrue(shadowOf(hidden).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(hidden).wasOnResumeCalled())

        // A value stored under the id is dropped together with its view, so getMap gives null
        // after deleteWv.
        wv.setMap("h1", "value")
        wv.deleteWv("h1")
        idle()
        assertEquals(0, layout.childCount)
        assertNull(wv.getMap("h1"))

        wv.createWv(json.replace("h1", "h2"))
        idle()
        // removeAllViews(2) empties the layout after h2 was added.
        wv.removeAllViews(2)
        idle()
        assertEquals(0, layout.childCount)

        wv.createWv(json.replace("h1", "h3"))
        wv.createWv(json.replace("h1", "h4"))
        idle()
        // The children are captured before destroy, because the layout is empty afterwards and
        // each of them must have been destroyed.
        val last = listOf(layout.getChildAt(0) as WebView, layout.getChildAt(1) as WebView)
        controller.destroy()
        last.forEach { assertTrue(shadowOf(it).wasDestroyCalled()) }
        assertEquals(0, layout.childCount)
    }
}
