/*
 * One cached content string with its added and expiry times, under matching Gson keys.
 */
package com.torvitix.utils.dataclass

import com.google.gson.annotations.SerializedName

data class CachedData(

    @SerializedName("timeAdded")
    var timeAdded: Long = 0L,

    @SerializedName("timeExpire")
    var timeExpire: Long = 0L,

    @SerializedName("content")
    var content: String = ""

)
