/*
 * Hosts the app's main screen: a bottom navigation bar drives a ViewPager2 of fragments that
 * cannot be swiped, so tab changes come only from the bar. Each page change is sent out with
 * Functions.sendBroadCast, and local broadcasts whose action is this class's simple name are
 * handled in onBroadcastReceiver. These parse a JSON "params" extra to switch tabs, show or hide
 * the splash overlay, or toggle the DNS VpnService. Lifecycle callbacks report 0 on pause, 1 on
 * resume and 2 on finish or destroy to updateAllViews, and forward pause and resume to IronSource.
 */
package com.torvitix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.ironsource.mediationsdk.IronSource
import com.torvitix.adapter.FragmentHostAdapter
import com.torvitix.ui.fragmenthost.HostFragment
import com.torvitix.utils.broadcast.MessageReceiverActivity
import com.torvitix.utils.dataclass.ReceiverData
import com.torvitix.utils.dns.MyDnsService
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.functions.Functions.getDimension
import com.torvitix.utils.functions.Functions.isDnsRunning
import com.torvitix.utils.functions.Functions.openWebviewError
import com.torvitix.utils.functions.Functions.rootData
import com.torvitix.utils.functions.Functions.updateAllViews
import com.torvitix.utils.functions.Functions.wvVersion
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import kotlin.coroutines.CoroutineContext

class MainActivity : AppCompatActivity(), CoroutineScope {
    companion object {
        const val TAG = "MainActivity"
    }

    /**
     * These lazy views are looked up on first use, so nothing may touch them before setContentView
     * in onCreate.
     */
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.viewPager) }
    private val navigation by lazy { findViewById<BottomNavigationView>(R.id.navView) }

    private val navigationLayout by lazy { findViewById<LinearLayout>(R.id.navigationLayout) }
    private val splashLayout by lazy { findViewById<RelativeLayout>(R.id.splashLayout) }

    /**
     * Fires for every page change, including the ones the navigation listener makes with
     * setCurrentItem, and sends the position as text with an action-0 payload.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            Functions.sendBroadCast(baseContext, "$position", "{ action: 0 }")
        }
    }

    private val messageReceiverActivity by lazy {
        MessageReceiverActivity(this@MainActivity)
    }

    /**
     * Tied to the activity's fragment manager and lifecycle; openMenu uses it to look up the
     * fragment at a page position.
     */
    val fragmentAdapter by lazy {
        FragmentHostAdapter(supportFragmentManager, lifecycle)
    }

    /**
     * Parent job for this activity's own coroutine scope, whose coroutines run on the main thread.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineName("MainActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The filter action is "MainActivity", so only local broadcasts sent with that action
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverActivity, IntentFilter(this::class.java.simpleName))
        viewPager.adapter = fragmentAdapter
        viewPager.isUserInputEnabled = false
        // The limit equals the page count, so once created, every page stays alive while
        // off-screen.
        viewPager.offscreenPageLimit = fragmentAdapter.itemCount
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        // A null tint list shows the menu icons in their own colors.
        navigation.itemIconTintList = null
        navigation.setOnItemSelectedListener {
            // Passing false jumps straight to the page without scrolling; returning true marks the
            // item as selected.
            viewPager.setCurrentItem(getActivePosition(it.itemId), false)
            true
        }

        // Added enabled, so every back press goes through it.
        onBackPressedDispatcher.addCallback(this, true) {
            // Setting selectedItemId fires the item-selected listener above, which moves the pager
            // back to page 0; only on the home page does back close the activity.
            if (viewPager.currentItem != 0) navigation.selectedItemId = R.id.navigation_home
            else finish()
        }

        KeyboardVisibilityEvent.setEventListener(this@MainActivity) {
            navigation.visibility = if (it) View.INVISIBLE else View.VISIBLE
            // With the keyboard open, the bar is hidden and shrunk to 1 px; when it closes, the
            // bar returns at the _45sdp minimum height.
            navigation.minimumHeight = if (it) 1 else getDimension(R.dimen._45sdp)
        }

        // Only a recreated activity skips the splash; on a fresh start it stays until broadcast
        // action 7 hides it.
        if (savedInstanceState != null) splashLayout.visibility = View.GONE
        // For example, a WebView version of 80 opens the error screen, while 81 does not.
        if (wvVersion() <= 80) openWebviewError(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs in lifecycleScope rather than this activity's own scope; after 100 ms the
        // navigation layout is made visible.
        lifecycleScope.launch {
            delay(100)
            navigationLayout.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Code 2 is also sent from finish, so a finishing activity reports 2 twice.
        updateAllViews(this, 2)
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverActivity)
    }

    override fun finish() {
        super.finish()
        updateAllViews(this, 2)
    }

    override fun onPause() {
        super.onPause()
        updateAllViews(this, 0)
        IronSource.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        updateAllViews(this, 1)
        IronSource.onResume(this)
    }

    fun openSearch(view: View) {
        // Posting defers the launch until the view's current event has been handled.
        view.post {
            startActivity(Intent(this@MainActivity, SearchActivity::class.java))
        }
    }

    fun openMenu(view: View) {
        view.post {
            // The selected menu item is mapped back to its page; only a HostFragment page gets
            // rootData.onMenu loaded into its WebView.
            val position = getActivePosition(navigation.selectedItemId)
            val fragment = fragmentAdapter.getFragment(position)
            if (fragment is HostFragment) {
                fragment.webView.post {
                    fragment.webView.loadUrl(rootData.onMenu)
                }
            }
        }
    }

    fun onBroadcastReceiver(intent: Intent) {
        try {
            // A missing extra becomes the text "null", which Gson parses to null, so nothing
            // happens; malformed JSON or a bad value throws and is ignored by the catch.
            val data = Gson().fromJson(intent.getStringExtra("params").toString().trimIndent(), ReceiverData::class.java)
            if (data != null) {
                when (data.action) {
                    // The value is converted with toInt and mapped by getActiveId, and setting the
                    // item then moves the pager; for example, "2" selects movies and page 2, and 9
                    // falls back to home.
                    6 -> navigation.selectedItemId = getActiveId(data.value.toInt())
                    7 -> {
                        splashLayout.visibility = View.GONE
                        return
                    }
                    8 -> {
                        splashLayout.visibility = View.VISIBLE
                        return
                    }
                    9 -> {
                        // Action 9 is a toggle: it stops the DNS service if it is running, and
                        // otherwise starts it after VPN consent.
                        if (isDnsRunning()) stopDns()
                        else runDns()
                        return
                    }
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires;
     * the service starts only if the user approved.
     */
    private val dnsConsent = registerForActivityResult(DnsConsent()) {
        if (it) startDns()
    }

    private fun runDns() = prepareDns()

    private fun prepareDns() {
        // VpnService.prepare returns null when consent was already given; otherwise it returns the
        // system consent intent.
        val intent = VpnService.prepare(this)
        if (intent != null) dnsConsent.launch(intent)
        else startDns()
    }

    private fun startDns() = startService(Intent(this, MyDnsService::class.java))

    private fun stopDns() {
        val intent = Intent(this, MyDnsService::class.java)
        // Stopping goes through startService with this action instead of stopService.
        intent.action = ".DISCONNECT"
        startService(intent)
    }

    /**
     * This is the inverse of getActivePosition, so the two must list the same pairs; any unknown
     * index falls back to home.
     */
    private fun getActiveId(id: Int): Int {
        return when (id) {
            0 -> R.id.navigation_home
            1 -> R.id.navigation_games
            2 -> R.id.navigation_movies
            3 -> R.id.navigation_series
            4 -> R.id.navigation_tv
            else -> R.id.navigation_home
        }
    }

    /**
     * Any unknown item id maps to page 0.
     */
    private fun getActivePosition(id: Int): Int {
        return when (id) {
            R.id.navigation_home -> 0
            R.id.navigation_games -> 1
            R.id.navigation_movies -> 2
            R.id.navigation_series -> 3
            R.id.navigation_tv -> 4
            else -> 0
        }
    }

    /**
     * Passes the intent from VpnService.prepare through unchanged and reports true only for
     * RESULT_OK.
     */
    class DnsConsent : ActivityResultContract<Intent, Boolean>() {
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }

        override fun createIntent(context: Context, input: Intent): Intent = input
    }
}
