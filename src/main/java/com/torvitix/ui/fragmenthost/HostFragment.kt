/*
 * Shows one WebView page per pager position, chosen by the id in its arguments, and lets that page
 * trigger native actions through local broadcasts. onViewCreated reads the id, registers a
 * receiver for that id, and loads rootData.hostData[id]. Each broadcast reaches
 * onBroadcastReceiver, which decodes a ReceiverData and switches on its action.
 */
package com.torvitix.ui.fragmenthost

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.torvitix.DialogActivity
import com.torvitix.databinding.FragmentHostBinding
import com.torvitix.utils.broadcast.MessageReceiverFragment
import com.torvitix.utils.dataclass.ReceiverData
import com.torvitix.utils.functions.Functions.clientSettings
import com.torvitix.utils.functions.Functions.defaultSettings
import com.torvitix.utils.functions.Functions.getRes
import com.torvitix.utils.functions.Functions.jsRequestAction
import com.torvitix.utils.functions.Functions.rootData
import com.torvitix.utils.functions.Functions.statusBarHeight

class HostFragment : Fragment() {
    private var id: Int = -1
    /**
     * Becomes true on the first action-0 broadcast and never resets, so the script is injected
     * once and only then are pause and resume passed to the WebView.
     */
    var isActive: Boolean = false
    private var _binding: FragmentHostBinding? = null
    private val binding get() = _binding!!

    val webView: WebView by lazy { binding.webView }
    private val frameWebView by lazy { binding.frameWebView }
    private val actionBar by lazy { binding.actionBar }

    private val messageReceiverFragment by lazy { MessageReceiverFragment(this) }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment starts; only the first recognition result is used.
     */
    private val audioRecognizer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        try {
            it.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.get(0)?.let { result ->
                // Escape so the recognized text stays inside the JS string literal
                val escaped = result.replace("\\", "\\\\").replace("'", "\\'")
                // For the spoken text it's, the page receives { val: 'it\'s' } as request 0.
                webView.loadUrl(jsRequestAction("{ val: '$escaped' }", 0))
            }
        } catch (_: Exception) {}
    }

    private val audioRecognizerIntent by lazy { Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, 'x')
    } }

    companion object {
        private const val ID_ARG = "FRAGMENT_ID"
        private const val STATE_ARG = "STATE_ID"

        /**
         * The id goes into arguments so a fragment recreated by the framework still knows its
         * page.
         */
        fun newInstance(id: Int): HostFragment {
            return HostFragment().apply { arguments = bundleOf(ID_ARG to id) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _binding = FragmentHostBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        id = requireArguments().getInt(ID_ARG)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(messageReceiverFragment, IntentFilter((if (id == -1) javaClass.simpleName else id.toString())))

        webView.apply {
            defaultSettings(this)
            clientSettings(this, requireContext(), this@HostFragment.id)
            // hostData must hold an entry at this id; its link is loaded and its layoutType sets
            // the padding.
            with (rootData.hostData[this@HostFragment.id]) {
                loadUrl(finalHostLink)
                initLayoutSettings(layoutType)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copies arguments into the saved state; onViewStateRestored puts them back.
        outState.putBundle(STATE_ARG, arguments)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let { arguments = it.getBundle(STATE_ARG) }
    }

    override fun onPause() {
        super.onPause()
        if (isActive) webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (isActive) webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView held by the lazy field, then drops the receiver registered in
        // onViewCreated.
        webView.destroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiverFragment)
    }

    /**
     * Posted so the action bar has been measured; type 1 pads the web content down by action bar
     * plus status bar height, e.g. 56 + 24 = 80 px, and other types keep default padding.
     */
    private fun initLayoutSettings(layoutType: Int) { with (binding.root) { post {
        when (layoutType) {
            1 -> { frameWebView.setPadding(0, actionBar.height + statusBarHeight(), 0, 0) }
        }
    } } }

    /**
     * A missing params extra becomes the text "null", which Gson parses to null, so nothing runs;
     * any parse or view error is swallowed.
     */
    fun onBroadcastReceiver(intent: Intent) { with (binding.root) { post { try {
        val json: ReceiverData? = Gson().fromJson(intent.getStringExtra("params").toString().trimIndent(),
            ReceiverData::class.java)

        json?.let {
            when (it.action) {
                0 -> if (!isActive) {
                    // Polls with a zero-delay interval until the page defines injectApp, then
                    // stops the timer and calls its initializer.
                    webView.loadUrl("javascript:var i = " +
                            "setInterval(() => { if(injectApp) { clearInterval(i); injectApp.initializer(); } }, 0);")
                    isActive = true
                }
                // An unknown viewId makes the lookup return null, and the resulting exception is
                // caught.
                1 -> { it.viewId?.let { viewId ->
                    findViewById<View>(getRes.getIdentifier(viewId, "id", requireContext().packageName))
                        .setBackgroundColor(Color.parseColor(it.bgColor)) } }
                // The whole decoded message is handed to DialogActivity as JSON.
                2 -> { requireActivity().startActivity(Intent(requireContext(), DialogActivity::class.java)
                    .putExtra("params", Gson().toJson(it)).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                ); webView.post { webView.onResume() } }
                4 -> { if (SpeechRecognizer.isRecognitionAvailable(requireContext())) {
                    ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                    audioRecognizer.launch(audioRecognizerIntent) } }
            }
        }

        } catch (_: Exception) {} } } }
}
