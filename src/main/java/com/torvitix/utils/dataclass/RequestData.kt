/*
 * Carries one Gson-mapped request description, with each property bound to the JSON key named in
 * its SerializedName annotation.
 */
package com.torvitix.utils.dataclass

import com.google.gson.annotations.SerializedName

data class RequestData(
    @SerializedName("method")
    var method: Int = 0,
    @SerializedName("url")
    var url: String = "",
    @SerializedName("params")
    var params: String = "",
    @SerializedName("validator")
    var validator: String = "",
    @SerializedName("timeExpire")
    var timeExpire: Long = 300L,
    @SerializedName("key")
    var key: String = "",
    @SerializedName("Js")
    var js: String = "",
    @SerializedName("id")
    var id: String = "",
    @SerializedName("type")
    var type: Int = 0,
    @SerializedName("isWebView")
    var isWebView: Boolean = false,
    @SerializedName("finalUrl")
    var finalUrl: String = "",
)
