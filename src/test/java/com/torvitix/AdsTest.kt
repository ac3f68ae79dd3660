/*
 * Checks which answer codes the page gets from ad calls to the two networks, using the WebView of
 * a DetailsActivity set up by Robolectric. Each test queues an ad with handAd, or queues none, and
 * calls runAsyncAds with a key, an id and a network index. It then uses heard to compare the
 * page's loads with the expected jsResolve strings.
 */
package com.torvitix

import android.app.Activity
import android.webkit.WebView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.torvitix.utils.functions.Functions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val webView = Robolectric.buildActivity(DetailsActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)

    /** The page's answers for these codes, in order. */
    private fun heard(webView: WebView, key: String, vararg codes: String) {
        // One expected answer per code, and loads are taken up to the last one, so count and order
        // must both match; codes 0, 2, 3 need exactly three answers.
        val answers = codes.map { Functions.jsResolve(key, it, true) }
        assertEquals(answers, loadsUntil(webView, answers.last()))
    }

    @Test
    fun withoutAnAdThePageHearsTheFailure() {
        webView.wv.runAsyncAds("iron", "app-key", 0)
        heard(webView, "iron", "1")
        webView.wv.runAsyncAds("google", "unit-id", 1)
        heard(webView, "google", "1")
    }

    @Test
    fun aReadyAdIsShownAndItsEventsReachThePage() {
        IronSource.handAd(AdInfo(true))
        webView.wv.runAsyncAds("iron", "app-key", 0)
        heard(webView, "iron", "0", "2", "6", "5", "3")
        InterstitialAd.handAd(InterstitialAd(false))
        webView.wv.runAsyncAds("google", "unit-id", 1)
        heard(webView, "google", "0", "2", "3")
    }

    @Test
    fun anAdCallOnAScreenThatIsNoAppCompatActivityAnswersSix() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plain = WebView(screen).also { screen.setContentView(it) }
        Functions.defaultSettings(plain)
        // The hosting screen is a plain Activity, and code 6 is the only answer expected.
        plain.wv.runAsyncAds("ads", "app-key", 0)
        heard(plain, "ads", "6")
    }
}
