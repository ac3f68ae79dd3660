/*
 * Response text plus a cache flag; response defaults to the string "null".
 */
package com.torvitix.utils.dataclass

data class FetchData(var response: String = "null",
                     var isCached: Boolean = false)
