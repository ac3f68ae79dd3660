/*
 * Gson-mapped host entry whose finalHostLink joins Functions.baseUrl, router and Functions.lang,
 * rebuilt on every read.
 */
package com.torvitix.utils.dataclass

import com.google.gson.annotations.SerializedName
import com.torvitix.utils.functions.Functions

data class HostData(
    @SerializedName("router")
    var router: String = "",

    @SerializedName("layout_type")
    var layoutType: Int = 0,
){
    val finalHostLink: String
        get() = "${Functions.baseUrl}${router}${Functions.lang}"
}
