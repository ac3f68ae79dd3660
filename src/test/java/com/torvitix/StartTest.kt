/*
 * Robolectric tests of the main screen: its five pager pages with their WebViews, the splash, the
 * bottom navigation, back handling and the broadcasts a page sends. A broadcast carries a receiver
 * tag and a JS-object string whose action number selects the work. The tag is "MainActivity" for
 * the screen and a page position such as "1" for a page. broadcast() idles after sending, so the
 * receiver's work has run before the checks. Tests that start from launchMain have a current
 * WebView provider; the error-dialog test builds MainActivity without one.
 */
package com.torvitix

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.functions.Functions.rootData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun broadcast(activity: MainActivity, tag: String, data: String) {
        Functions.sendBroadCast(activity, tag, data)
        idle()
    }

    @Test
    fun startShowsFivePagesAndTheSplashUntilThePageHidesIt() {
        val activity = launchMain()
        // Home is active, so its host link was followed by the initializer; the others show their host link.
        assertTrue(activity.page(0).isActive)
        // Only the active page has had Functions.jsInit loaded. Pages 1 to 4 still show their host
        // link, built on Functions.baseUrl and ending with Functions.lang.
        assertEquals(Functions.jsInit, activity.page(0).webView.lastUrl)
        for (position in 1..4) {
            assertEquals(rootData.hostData[position].finalHostLink, activity.page(position).webView.lastUrl)
            assertTrue(rootData.hostData[position].finalHostLink.startsWith(Functions.baseUrl))
            assertTrue(rootData.hostData[position].finalHostLink.endsWith(Functions.lang))
        }
        // layout_type 0 draws the page under the bar, 1 below it.
        fun frame(position: Int) = activity.page(position).view!!.findViewById<FrameLayout>(R.id.frameWebView)
        val bar = activity.page(1).view!!.findViewById<LinearLayout>(R.id.actionBar)
        // frame(0) has no padding, so page 0 lies under the bar. frame(1) is padded by the bar
        // height plus the status bar, and the > 0 check keeps this from passing as a bare 0 == 0.
        assertEquals(0, frame(0).paddingTop)
        assertEquals(bar.height + Functions.statusBarHeight(), frame(1).paddingTop)
        assertTrue(frame(1).paddingTop > 0)

        val splash = activity.findViewById<View>(R.id.splashLayout)
        assertEquals(View.VISIBLE, splash.visibility)
        // Action 7 hides the splash with GONE; action 8 shows it again.
        broadcast(activity, "MainActivity", "{ action: 7 }")
        assertEquals(View.GONE, splash.visibility)
        broadcast(activity, "MainActivity", "{ action: 8 }")
        assertEquals(View.VISIBLE, splash.visibility)
    }

    @Test
    fun anOldOrMissingWebViewOpensTheWebViewErrorDialog() {
        // Without launchMain no WebView provider package is installed, so the first screen started
        // is DialogActivity with webviewError set in its params.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DialogActivity::class.java.name, started.component!!.className)
        // The check matches the text with a space after the colon, so it depends on how the params
        // string is written.
        assertTrue(started.getStringExtra("params")!!.contains("\"webviewError\": true"))
    }

    @Test
    fun tabsShowTheirPagesAndBackReturnsHome() {
        val activity = launchMain()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navView)
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val games = activity.page(1)
        assertFalse(games.isActive)

        // Selecting the games tab moves the pager to position 1 and makes that page active, which
        // loads jsInit there.
        navigation.selectedItemId = R.id.navigation_games
        idle()
        assertEquals(1, pager.currentItem)
        assertTrue(games.isActive)
        assertEquals(Functions.jsInit, games.webView.lastUrl)
        // Action 0 runs the initializer only once.
        games.webView.loadUrl("javascript:mark")
        broadcast(activity, "1", "{ action: 0 }")
        assertEquals("javascript:mark", games.webView.lastUrl)

        // Action 6 with value '3' selects the tab at position 3, and the pager follows it.
        broadcast(activity, "MainActivity", "{ action: 6, value: '3' }")
        assertEquals(R.id.navigation_series, navigation.selectedItemId)
        assertEquals(3, pager.currentItem)

        // The first back press from page 3 returns to page 0 without finishing; a back press on
        // page 0 finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBarAndThePageBroadcastsDriveTheScreen() {
        val activity = launchMain()
        val home = activity.page(0)
        // The menu button's handler sends rootData.onMenu to the WebView of the page currently
        // shown.
        activity.openMenu(home.view!!.findViewById(R.id.btn_menu))
        idle()
        assertEquals(rootData.onMenu, home.webView.lastUrl)

        // Recognized speech reaches the page inside its string.
        speak(activity, "0", "it's a\\b")
        assertEquals(Functions.jsRequestAction("{ val: 'it\\'s a\\\\b' }", 0), home.webView.lastUrl)

        activity.openSearch(home.view!!.findViewById(R.id.btn_search))
        idle()
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Action 1 colours the view named by viewId on page 2; '#FF0000' has no alpha, which gives
        // the opaque 0xFFFF0000.
        broadcast(activity, "2", "{ action: 1, viewId: 'actionBar', bgColor: '#FF0000' }")
        val bar = activity.page(2).view!!.findViewById<View>(R.id.actionBar)
        assertEquals(0xFFFF0000.toInt(), (bar.background as ColorDrawable).color)

        broadcast(activity, "0", "{ action: 2, params: '?id=7', bgColor: '#000000' }")
        val dialog = shadowOf(activity).nextStartedActivity
        assertEquals(DialogActivity::class.java.name, dialog.component!!.className)
        assertTrue(dialog.getStringExtra("params")!!.contains("\"params\":\"?id\\u003d7\""))

        // After a rotation the bar reaches the page that the pager restored.
        val rotated = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get().also { idle() }
        // Any view serves as the click argument: passing navView still sends onMenu to page 0 of
        // the rotated activity.
        rotated.openMenu(rotated.findViewById(R.id.navView))
        idle()
        assertEquals(rootData.onMenu, rotated.page(0).webView.lastUrl)
    }
}
