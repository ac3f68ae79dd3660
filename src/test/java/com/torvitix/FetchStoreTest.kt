/*
 * Checks runAsyncFetch, getFetchValue and the memory stores behind putStorage and runAsyncStore,
 * against a local HttpServer that records each request. A fetch counts as answered once the
 * WebView's last URL equals the expected resolve script, and its text is then read with
 * getFetchValue. Cached and stored values are polled through Functions.getMemoryStore until they
 * differ from "[]", which is what an absent key reads as.
 */
package com.torvitix

import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.viewtypes.ViewType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class FetchStoreTest {
    private val webView = Robolectric.buildActivity(DetailsActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)
    private val wv = webView.wv
    /** Each request the server got, as "METHOD path user-agent body". */
    private val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One handler serves every path: /slow waits 1.5 s first, /error answers 500 with no
        // declared body (-1), and any other path answers 200 with the hello body.
        createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("User-agent")} " +
                    exchange.requestBody.readBytes().decodeToString())
            if (exchange.requestURI.path == "/slow") Thread.sleep(1500)
            val body = "<b>hello</b>  world".toByteArray()
            if (exchange.requestURI.path == "/error") exchange.sendResponseHeaders(500, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool lets /slow block without holding up other requests.
        executor = Executors.newCachedThreadPool()
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * extra is appended after the url's closing quote, so it must begin with a comma, e.g.
     * ,"timeExpire":0.
     */
    private fun request(cacheKey: String, path: String, extra: String = "") =
        "{\"key\":\"$cacheKey\",\"url\":\"http://127.0.0.1:${server.address.port}$path\"$extra}"

    private fun fetch(key: String, json: String, answer: String) {
        // Resetting to about:blank first ensures a lastUrl match comes from this fetch, not from
        // an earlier identical answer.
        webView.loadUrl("about:blank")
        wv.runAsyncFetch(key, json)
        waitFor { webView.lastUrl == answer }
    }

    private fun stored(store: String, key: String) = runBlocking { Functions.getMemoryStore(store).getStoreValue(key, false) }

    @Test
    fun fetchAnswersThePageOnceAndCachesUntilExpiry() {
        fetch("f1", request("c1", "/page"), Functions.jsAndroidResolve("f1", false))
        // Tags come back escaped and the double space collapsed. A second read gives "null", so
        // each value is handed out once.
        assertEquals("&lt;b&gt;hello&lt;/b&gt; world", wv.getFetchValue("f1"))
        assertEquals("null", wv.getFetchValue("f1"))
        val (method, path, agent) = requests.single().split(" ")
        assertEquals("GET /page", "$method $path")
        // The User-agent must be present and free of the " wv" token.
        assertFalse(agent.isEmpty() || agent.contains(" wv"))

        waitFor { stored(ViewType.storeCache, "c1") != "[]" }
        // Once c1 is stored, the same fetch resolves with true and sends no new request.
        fetch("f1", request("c1", "/page"), Functions.jsAndroidResolve("f1", true))
        assertEquals(1, requests.size)
        assertEquals("&lt;b&gt;hello&lt;/b&gt; world", wv.getFetchValue("f1"))

        // With timeExpire 0 the entry is stale after the 5 ms sleep, so the repeat goes to the
        // server, making three requests in all.
        fetch("f2", request("c2", "/page", ",\"timeExpire\":0"), Functions.jsAndroidResolve("f2", false))
        waitFor { stored(ViewType.storeCache, "c2") != "[]" }
        Thread.sleep(5)
        fetch("f2", request("c2", "/page", ",\"timeExpire\":0"), Functions.jsAndroidResolve("f2", false))
        assertEquals(3, requests.size)

        // method 1 sends params as the POST body. The validator text appears in the response, so
        // this fetch succeeds, while e2 below fails with a validator that does not.
        fetch("f3", request("c3", "/form", ",\"method\":1,\"params\":\"a=1&b=two\",\"validator\":\"hello\""),
            Functions.jsAndroidResolve("f3", false))
        assertTrue(requests.last().startsWith("POST /form "))
        assertTrue(requests.last().contains(" a=1&b=two"))
    }

    @Test
    fun failuresAnswerNullAndAnAbortAnswersNothing() {
        fetch("e1", request("e1", "/error"), Functions.jsResolve("e1", "null", false))
        fetch("e2", request("e2", "/page", ",\"validator\":\"absent\""), Functions.jsResolve("e2", "null", false))
        // A body without the validator text answers null and caches nothing under e2.
        assertEquals("[]", stored(ViewType.storeCache, "e2"))

        wv.runAsyncFetch("e3", request("e3", "/slow"))
        waitFor { requests.any { it.contains("/slow") } }
        // The abort lands while the server is still sleeping. Even after the reply would have
        // arrived, no success answer is loaded and e3 reads "null".
        wv.abortAndroidAsyncFetch()
        idle()
        Thread.sleep(2000)
        idle()
        assertNotEquals(Functions.jsAndroidResolve("e3", false), webView.lastUrl)
        assertEquals("null", wv.getFetchValue("e3"))
    }

    @Test
    fun aHiddenWebViewFetchResolvesWithWhatItsScriptSet() {
        // With isWebView set, no HTTP request is made; the answer is whatever the hidden page puts
        // in the map under its id.
        wv.runAsyncFetch("h1", request("h1", "/unused", ",\"isWebView\":true,\"id\":\"hw1\""))
        waitFor { webView.lastUrl!!.startsWith("javascript:window.wv.createWv('") }
        // What the script that CreateWebViewClient injects does in the hidden page:
        wv.setMap("hw1", "from the page")
        val answer = Functions.jsAndroidResolve("h1", false)
        // The hidden WebView's delete script loads first, then the resolve.
        assertEquals(listOf(Functions.rootData.deleteWv("hw1"), answer), loadsUntil(webView, answer))
        assertEquals("from the page", wv.getFetchValue("h1"))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun storageKeepsValuesNewestFirst() {
        // Each put is awaited before the next, and runAsyncStore then lists b before a.
        wv.putStorage("s1", "a", "{\"n\":1}")
        waitFor { stored("s1", "a") != "[]" }
        wv.putStorage("s1", "b", "{\"n\":2}")
        waitFor { stored("s1", "b") != "[]" }
        wv.runAsyncStore("s1")
        waitFor { webView.lastUrl == Functions.jsResolve("s1", "[{\"n\":2}, {\"n\":1}]", true) }

        wv.putStorage("s2", "x", 5L, "<i>")
        waitFor { stored("s2", "x") != "[]" }
        // Reading with true gives back the HTML-escaped form of the stored value.
        assertEquals("&lt;i&gt;", runBlocking { Functions.getMemoryStore("s2").getStoreValue("x", true) })

        wv.removeStorage("s1", "a")
        waitFor { stored("s1", "a") == "[]" }
        wv.runAsyncStore("s1")
        waitFor { webView.lastUrl == Functions.jsResolve("s1", "[{\"n\":2}]", true) }
        wv.clearStorage("s1")
        waitFor { stored("s1", "b") == "[]" }
        wv.runAsyncStore("s1")
        waitFor { webView.lastUrl == Functions.jsResolve("s1", "[]", true) }

        // Reads whose caller is cancelled before their IO work starts, as when a screen closes,
        // end that caller: every IO thread is kept busy until then.
        val threads = maxOf(64, Runtime.getRuntime().availableProcessors())
        val (running, busy) = CountDownLatch(threads) to CountDownLatch(1)
        repeat(threads) { CoroutineScope(Dispatchers.IO).launch { running.countDown(); busy.await() } }
        running.await()
        val store = Functions.getMemoryStore("s1")
        // UNDISPATCHED runs each read on this thread up to its first suspension, so both are
        // cancelled while their IO work is still queued.
        val reads = listOf(CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { store.getStoreValue("b", false) },
            CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { store.getStoreAllValues() })
        reads.forEach { it.cancel() }
        busy.countDown()
        // If a cancelled read never ended, joinAll would pass the 5-second timeout and the test
        // would fail.
        runBlocking { withTimeout(5000) { reads.joinAll() } }
    }
}
