/*
 * Fills the shared fields on Functions once at process start, before any activity or fragment
 * reads them. baseCtx is set first because getRes and the request queue are built from it.
 * rootData is parsed from the raw root JSON, and the host pages index its hostData by page id.
 */
package com.torvitix.utils.bases

import android.app.Application
import android.os.StrictMode
import com.google.gson.Gson
import com.torvitix.R
import com.torvitix.utils.components.StringRequestQueue
import com.torvitix.utils.dataclass.RootData
import com.torvitix.utils.functions.Functions.baseCtx
import com.torvitix.utils.functions.Functions.getFileToString
import com.torvitix.utils.functions.Functions.getRes
import com.torvitix.utils.functions.Functions.lang
import com.torvitix.utils.functions.Functions.pInfo
import com.torvitix.utils.functions.Functions.rootData
import com.torvitix.utils.functions.Functions.stringRequestQueue
import java.util.Locale

class BaseApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        baseCtx = this
        // The device's default language code, such as en.
        lang = Locale.getDefault().language
        getRes = baseCtx.resources
        rootData = Gson().fromJson(getFileToString(R.raw.root), RootData::class.java)
        stringRequestQueue = StringRequestQueue(baseCtx)
        pInfo = packageManager.getPackageInfo(packageName, 0)
    }
}
