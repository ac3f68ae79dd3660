@file:Suppress("FunctionName")

package com.torvitix.utils.interfaces

import com.google.gson.Gson
import com.torvitix.utils.components.StrRequest
import com.torvitix.utils.dataclass.FetchData
import com.torvitix.utils.dataclass.RequestData
import com.torvitix.utils.functions.Functions
import com.torvitix.utils.functions.Functions.launchPeriodicAsync
import com.torvitix.utils.functions.Functions.putFetchValue
import com.torvitix.utils.viewtypes.ViewType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches a request for the page: from the cache while its entry lives, else through the app's
 * request queue, or through a hidden WebView when isWebView is set. The page is told with
 * androidResolve and takes the body once with wv.getFetchValue(key); a failure resolves "null".
 */
suspend fun RunAsyncFetchJob(data: RequestData, key: String, resolver: WebViewInterface, page: WebViewInterface) {
    val cache = Functions.getMemoryStore(ViewType.storeCache)
    val cached = cache.getStoreValue(data.key, true)
    val result = when {
        cached.isNotEmpty() -> FetchData(cached, true)
        data.isWebView -> fetchByWebView(data, page)
        else -> fetchByRequest(data)
    }
    if (result.response == ViewType.requestResultNull) {
        resolver.jsResolve(key, ViewType.requestResultNull, false)
        return
    }
    if (!result.isCached) cache.putStoreValue(data.key, data.timeExpire, result.response)
    key.putFetchValue(result.response)
    resolver.jsAndroidResolve(key, result.isCached)
}

private fun validated(data: RequestData, response: String?) =
    if (response != null && response.contains(data.validator)) FetchData(response) else FetchData()

private suspend fun fetchByRequest(data: RequestData): FetchData = suspendCoroutine { continuation ->
    Functions.stringRequestQueue.queueRequest.add(
        StrRequest(data.method, data.url,
            { continuation.resume(validated(data, it)) },
            { continuation.resume(FetchData()) },
            data.params)
    )
}

/**
 * The page creates the hidden WebView, whose injected script puts the result under the request's
 * id; the map is polled for it, then the WebView is deleted.
 */
private suspend fun fetchByWebView(data: RequestData, page: WebViewInterface): FetchData = coroutineScope {
    val found = CompletableDeferred<String>()
    page.loadLink(Functions.rootData.createWv(Gson().toJson(data)))
    val poll = launchPeriodicAsync(100) { Functions.htmlValueMap[data.id]?.let { found.complete(it) } }
    val response = found.await()
    poll.cancel()
    page.loadLink(Functions.rootData.deleteWv(data.id))
    validated(data, response)
}
