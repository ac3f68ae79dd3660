/*
 * Shows a full-screen WebView search page and bridges native features into it. onCreate configures
 * the WebView before loading rootData.finalSearchLink, and it registers for local broadcasts sent
 * with the action "SearchActivity". Broadcast action 4 starts speech recognition, and the first
 * recognized phrase is passed back to the page through jsRequestAction. The back key is forwarded
 * to the page as rootData.onBack. Lifecycle reporting to updateAllViews and IronSource follows the
 * same 0/1/2 pattern as MainActivity, and the activity opens and closes without transition
 * animations.
 */
package com.torvitix

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.ironsource.mediationsdk.IronSource
import com.torvitix.utils.broadcast.MessageReceiverActivity
import com.torvitix.utils.dataclass.ReceiverData
import com.torvitix.utils.functions.Functions.clientSettings
import com.torvitix.utils.functions.Functions.defaultSettings
import com.torvitix.utils.functions.Functions.jsRequestAction
import com.torvitix.utils.functions.Functions.rootData
import com.torvitix.utils.functions.Functions.updateAllViews

class SearchActivity : AppCompatActivity() {
    private val webView by lazy { findViewById<WebView>(R.id.webView) }

    /**
     * A cancelled or empty result leaves value null and does nothing; an empty results list throws
     * on get(0), and the catch swallows it.
     */
    private val audioRecognizer =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            try {
                val value = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.get(0)
                if (value != null) {
                    // Escape so the recognized text stays inside the JS string literal
                    val escaped = value.replace("\\", "\\\\").replace("'", "\\'")
                    // For example, the phrase it's is sent as { val: 'it\'s' } with action 0.
                    webView.loadUrl(jsRequestAction("{ val: '$escaped' }", 0))
                }
            } catch (_: Exception) {
            }
        }

    private val messageReceiverActivity by lazy {
        MessageReceiverActivity(this)
    }

    /**
     * Built once on first use, then reused for every recognition request.
     */
    private val audioRecognizerIntent by lazy {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, 'x')
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverActivity, IntentFilter(this::class.java.simpleName))

        // The settings are applied before the first loadUrl, so the initial page load already uses
        // them.
        defaultSettings(webView)
        clientSettings(webView, this@SearchActivity)
        webView.loadUrl(rootData.finalSearchLink)
        overridePendingTransition(0, 0)
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        updateAllViews(this, 0)
        IronSource.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        updateAllViews(this, 1)
        IronSource.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed here, so it must not be used after onDestroy.
        webView.destroy()
        updateAllViews(this, 2)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverActivity)
    }

    override fun finish() {
        super.finish()
        updateAllViews(this, 2)
        overridePendingTransition(0, 0)
    }

    /**
     * Back loads rootData.onBack into the page; the method returns false for every key, so default
     * key handling still runs afterwards.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> webView.loadUrl(rootData.onBack)
        }
        return false
    }

    fun onBroadcastReceiver(intent: Intent) {
        try {
            val data = Gson().fromJson(intent.getStringExtra("params").toString().trimIndent(), ReceiverData::class.java)
            if (data != null) {
                when (data.action) {
                    4 -> {
                        // If no recognition service is available, action 4 does nothing.
                        if (SpeechRecognizer.isRecognitionAvailable(this)) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                            audioRecognizer.launch(audioRecognizerIntent)
                        }
                        return
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
