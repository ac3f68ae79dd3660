package com.torvitix.utils.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvitix.ui.fragmenthost.HostFragment

class MessageReceiverFragment(private val fragment: HostFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Hands every intent to the page it was registered for.
        fragment.onBroadcastReceiver(intent)
    }
}
