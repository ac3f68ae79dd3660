/*
 * Pins the output formats of small Functions helpers: query strings to and from JSON, escaping in
 * the resolve script, gzip, domain names, periodic jobs, and tag search over a view tree.
 */
package com.torvitix

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.functions.Functions.launchPeriodicAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunctionsTest {
    @Test
    fun queryHelpersKeepTheirFormat() {
        // Each pair is written as key=value& after a leading ?, so the last pair keeps its & and
        // an empty object gives just "?". Input that is not JSON throws.
        assertEquals("?a=1&b=x&", Functions.getQueryString("{\"a\":1,\"b\":\"x\"}"))
        assertEquals("?", Functions.getQueryString("{}"))
        assertThrows(JSONException::class.java) { Functions.getQueryString("a=1") }
        assertEquals("{\"a\":\"1\",\"b\":\"x\"}", Functions.queryToJson("a=1&b=x").toString())
        // An empty or missing value reads as "", and a value keeps its own '='.
        assertEquals("{\"a\":\"\",\"b\":\"c=d\",\"e\":\"\"}", Functions.queryToJson("a=&b=c=d&e").toString())
    }

    @Test
    fun jsResolveEscapesEverythingThatCouldEndTheString() {
        assertEquals("javascript:try { if(window.k) k.resolve('it\\u0027s \\u003cb\\u003e\\u005c', true); } " +
                "catch(err) {  if(window.k) k.resolve('null', false); }", Functions.jsResolve("k", "it's <b>\\", true))
    }

    @Test
    fun gzipRoundTripsAndDomainNamesAreRegistrable() {
        assertEquals("héllo wörld", Functions.ungzip(Functions.gzip("héllo wörld")))
        // The result drops www, the subdomain and the two-part suffix co.uk. Text that is not a
        // URL comes back unchanged, and null gives "".
        assertEquals("example", Functions.getDomainName("https://www.video.example.co.uk/x"))
        assertEquals("not a url", Functions.getDomainName("not a url"))
        assertEquals("", Functions.getDomainName(null))
    }

    @Test
    fun periodicWorkRunsOnceForZeroAndRepeatsUntilCancelled() = runBlocking {
        var once = 0
        // Period 0 runs the block once and then completes, so await returns.
        launchPeriodicAsync(0) { once++ }.await()
        assertEquals(1, once)
        var count = 0
        val repeating = launchPeriodicAsync(10) { count++ }
        delay(100)
        repeating.cancel()
        val atCancel = count
        delay(50)
        // Ten-millisecond runs over 100 ms leave room for at least 3, and an unchanged count 50 ms
        // after cancel shows the repeats stopped.
        assertTrue(atCancel >= 3)
        assertEquals(atCancel, count)
    }

    @Test
    fun viewsByTagAreFoundDepthFirst() {
        val context = RuntimeEnvironment.getApplication()
        val inner = View(context).apply { tag = "t" }
        val middle = LinearLayout(context).apply { tag = "t"; addView(inner) }
        val root = FrameLayout(context).apply { addView(middle); addView(View(context).apply { tag = "other" }) }
        // The deeper match is listed before its matching parent, and the view tagged "other" is
        // skipped.
        assertEquals(listOf(inner, middle), Functions.getViewsByTag(root, "t"))
    }
}
