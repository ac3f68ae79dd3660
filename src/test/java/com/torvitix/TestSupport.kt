package com.torvitix

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.webkit.WebView
import com.torvitix.ui.fragmenthost.HostFragment
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.interfaces.WebViewInterface
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** MainActivity as the launcher starts it, on a device with a current WebView provider. */
fun launchMain(): MainActivity {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.android.chrome"
        versionName = "120.0.6099.144"
    })
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

fun MainActivity.page(position: Int) = fragmentAdapter.getFragment(position) as HostFragment

/** The bridge object the page's scripts call as window.wv. */
val WebView.wv get() = shadowOf(this).getJavascriptInterface("wv") as WebViewInterface

val WebView.lastUrl: String? get() = shadowOf(this).lastLoadedUrl

/** With a speech recognizer installed, asks the receiver [tag] to listen (action 4) and answers with [text]. */
fun speak(activity: Activity, tag: String, text: String) {
    val recognizer = ComponentName("speech.app", "speech.app.Recognizer")
    shadowOf(activity.packageManager).apply {
        addServiceIfNotPresent(recognizer)
        addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
    Functions.sendBroadCast(activity, tag, "{ action: 4 }")
    idle()
    var request = shadowOf(activity).nextStartedActivityForResult
    while (request.intent.action != RecognizerIntent.ACTION_RECOGNIZE_SPEECH) request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
        Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)))
    idle()
}

/** Runs the main looper and waits (up to 10 s) for work on other threads until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("condition not met in time", condition())
}

/** Every URL the WebView loads while the main looper runs its queued tasks one by one. */
fun loads(webView: WebView): List<String> {
    val looper = shadowOf(Looper.getMainLooper())
    val urls = ArrayList<String>()
    while (!looper.isIdle) {
        val before = webView.lastUrl
        looper.runOneTask()
        webView.lastUrl?.let { if (it != before) urls.add(it) }
    }
    return urls
}

/** The URLs the WebView loads until it loads the last one given (up to 10 s), with work on other threads. */
fun loadsUntil(webView: WebView, last: String): List<String> {
    val urls = ArrayList<String>()
    val end = System.currentTimeMillis() + 10_000
    while (last !in urls && System.currentTimeMillis() < end) {
        urls.addAll(loads(webView))
        Thread.sleep(10)
    }
    return urls
}
