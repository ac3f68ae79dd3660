/*
 * Carries one Gson-mapped JSON message, with each property bound to the key named in its
 * SerializedName annotation.
 */
package com.torvitix.utils.dataclass

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep values such as action -1 and
 * backStack true.
 */
data class ReceiverData(
    @SerializedName("action")
    var action: Int = -1,
    @SerializedName("viewId")
    var viewId: String? = null,
    @SerializedName("floatPercent")
    var floatPercent: Float = 0f,
    @SerializedName("intPercent")
    var intPercent: Int = 0,
    @SerializedName("bgColor")
    var bgColor: String = "",
    @SerializedName("html")
    var html: String = "",
    @SerializedName("value")
    var value: String = "",
    @SerializedName("params")
    var params: String = "",
    @SerializedName("backStack")
    var backStack: Boolean = true,
    @SerializedName("webviewError")
    var webviewError: Boolean = false,
)
