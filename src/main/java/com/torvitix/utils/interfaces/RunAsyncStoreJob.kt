@file:Suppress("FunctionName")

package com.torvitix.utils.interfaces

import com.torvitix.utils.functions.Functions

/**
 * Answers the page with every value of the store named key, as a JSON array.
 */
suspend fun RunAsyncStoreJob(key: String, resolver: WebViewInterface) {
    resolver.jsResolve(key, Functions.getMemoryStore(key).getStoreAllValues(), true)
}
