package com.torvitix.utils.dataclass

import com.google.gson.annotations.SerializedName
import com.torvitix.utils.functions.Functions
import org.json.JSONException

data class RootData (
    @SerializedName("webViewRouter") var webViewRouter: String = "",
    @SerializedName("dialogRouter") var dialogRouter: String = "",
    @SerializedName("detailsRouter") var detailsRouter: String = "",
    @SerializedName("errorRouter") var errorRouter: String = "",
    @SerializedName("embedRouter") var embedRouter: String = "",
    @SerializedName("searchRouter") var searchRouter: String = "",
    @SerializedName("inject") var inject: ArrayList<String> = arrayListOf(),
    @SerializedName("onMenu") var onMenu: String = "",
    @SerializedName("observer") var observer: String = "",
    @SerializedName("onBack") var onBack: String = "",
    @SerializedName("onRun") var onRun: String = "",
    @SerializedName("onPutFile") var onPutFile: String = "",
    @SerializedName("host_data") var hostData: ArrayList<HostData> = arrayListOf()
) {
    fun deleteWv(id: String) = "javascript:window.wv.deleteWv('$id');"

    fun createWv(value: String) = "javascript:window.wv.createWv('$value');"

    // Scripts come from the shared root data; their "$$" placeholder is replaced with -1.
    fun embedInject(dataString: String): String {
        return if (dataString.contains("{")) {
            "javascript:window.wv.loadWebView('$dataString');"
        } else {
            "javascript:${Functions.rootData.inject[0].replace("$\$", "-1")};"
        }
    }

    @Throws(JSONException::class)
    fun inject(js: String, value: String, type: Int): String {
        return if (js != "") {
            "javascript:var iQuery = '${Functions.getQueryString(value)}'; $js;"
        } else {
            val queryString = Functions.getQueryString(value)
            val script = Functions.rootData.inject[type].replace("$\$", "-1")
            "javascript:var iQuery = '$queryString'; $script;"
        }
    }

    val finalDialogLink get() = Functions.baseUrl + dialogRouter

    val finalWebView get() = Functions.baseUrl + webViewRouter + Functions.lang

    fun getFinalDetailsLink(data: String) = Functions.baseUrl + detailsRouter + data

    fun getFinalErrorLink(url: String) = Functions.baseUrl + errorRouter + url

    fun getFinalEmbedLink(url: String) = Functions.baseUrl + embedRouter + url

    val finalSearchLink get() = Functions.baseUrl + searchRouter + Functions.lang
}
