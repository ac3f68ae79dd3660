package com.torvitix.utils.components

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File

/**
 * The one Volley queue of the app: every fetch is added to it, and abortAndroidAsyncFetch cancels
 * what it holds.
 */
class StringRequestQueue(context: Context) {
    val queueRequest: RequestQueue =
        RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }
}
