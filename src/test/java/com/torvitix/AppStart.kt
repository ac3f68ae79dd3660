/*
 * Boots the app under Robolectric and prints its first state instead of asserting it. A provider
 * package is installed before launch. The launcher intent for the app's own package then starts
 * MainActivity, and the main looper is idled so posted start-up work runs before anything is read.
 * Printed are the splash visibility and the selected tab. For each adapter page, the output also
 * gives the hostData entry at the same position, the page's active flag and its WebView's last
 * loaded URL.
 */
package com.torvitix

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvitix.ui.fragmenthost.HostFragment
import com.torvitix.utils.functions.Functions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric creates BaseApplication from the manifest; this launches MainActivity as
 * the launcher would, on a device with a current WebView provider, and prints what the app shows.
 * Run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.chrome"
            versionName = "120.0.6099.144"
        })
        // The !! fails the test if the manifest declares no launcher activity for the app's
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("application: ${app.javaClass.name}")
        println("launched: ${activity.javaClass.name}")
        println("splash: " + if (activity.findViewById<View>(R.id.splashLayout).visibility == View.VISIBLE) "shown" else "hidden")
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navView)
        println("tab selected: ${navigation.menu.findItem(navigation.selectedItemId).title}")
        for (position in 0 until activity.fragmentAdapter.itemCount) {
            val page = activity.fragmentAdapter.getFragment(position) as HostFragment
            // Pages and hostData entries are matched by position, so hostData needs at least as
            // many entries as the adapter has items.
            val host = Functions.rootData.hostData[position]
            println("page $position (${navigation.menu.getItem(position).title}): layout_type ${host.layoutType}, " +
                    "host link ${host.finalHostLink}, active ${page.isActive}, " +
                    "WebView last loaded ${shadowOf(page.webView).lastLoadedUrl}")
        }
    }
}
