/*
 * Hands each received broadcast to the context passed at construction, but only when it is a
 * MainActivity or SearchActivity.
 */
package com.torvitix.utils.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvitix.MainActivity
import com.torvitix.SearchActivity

class MessageReceiverActivity(private val mContext: Context) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The branch is chosen by the stored mContext, not by onReceive's context argument, and
        // any other type ignores the intent.
        when (mContext) {
            is MainActivity -> {
                mContext.onBroadcastReceiver(intent)
            }

            is SearchActivity -> {
                mContext.onBroadcastReceiver(intent)
            }
        }
    }
}
