package com.torvitix.utils.storage

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.google.gson.Gson
import com.torvitix.utils.dataclass.CachedData
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * Memory for local storage
 *
 * 本地存储内存
 *
 * @param storeName Memory store name.
 * storeName 内存存储名称
 * @param context Memory store application context for this application.
 * context 当前应用的内存存储应用程序上下文
 */
class MemoryStore(storeName: String, context: Context) {

    private val dataStore = PreferenceDataStoreFactory.create(produceFile = { context.preferencesDataStoreFile(storeName) })

    /**
     * Store value read from this application.
     *
     * @param key Key for storing caches.
     * @param isExpire Is a timely release.
     *
     * 从当前应用内读取存储值
     *
     * @param key 存储缓存的键值
     * @param isExpire 是否为限时值释放
     */
    suspend fun getStoreValue(key: String, isExpire: Boolean): String = suspendCancellableCoroutine {
        CoroutineScope(Dispatchers.IO).launch {
            if (!it.context.isActive) return@launch
            when (isExpire) {
                true -> {
                    try {
                        val gson = Gson()
                        val preferences = dataStore.data.first()
                        val stored = preferences[stringPreferencesKey(key)]
                        // A missing key is parsed as an empty object rather than null. Any parse
                        // or read failure falls to the catch block and yields "".
                        val data = gson.fromJson(stored ?: "{}", CachedData::class.java)
                        // timeExpire is given in minutes
                        val expired =
                            System.currentTimeMillis() - data.timeAdded > data.timeExpire * 60 * 1000
                        // For example, a timeExpire of 5 allows 300000 ms after timeAdded, and
                        // anything older counts as expired.
                        if (expired) {
                            // The removal is launched separately and not awaited, so "" is
                            // returned before the entry is actually deleted.
                            removeStoreValue(key)
                            it.resume("")
                            // A continuation may be resumed only once, so the content resume below
                            // must not also run.
                            return@launch
                        }
                        it.resume(data.content)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        it.resume("")
                    }
                }
                else -> {
                    try {
                        val preferences = dataStore.data.first()
                        val stored = preferences[stringPreferencesKey(key)]
                        // Untimed reads default to "[]", matching getStoreAllValues, while timed
                        // reads default to "".
                        it.resume(stored ?: "[]")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        it.resume("[]")
                    }
                }
            }
        }
    }

    /**
     * Get all values of store which read from this application.
     *
     * 获取从当前应用内读取存储值的所有值
     */
    suspend fun getStoreAllValues(): String = suspendCancellableCoroutine {
        CoroutineScope(Dispatchers.IO).launch {
            if (!it.context.isActive) return@launch
            try {
                val allKeys = readStoreAllKeys()
                val allValues =
                    allKeys?.map { dataStore.data.first()[it] }?.reversed()?.joinToString()
                        ?: ""
                it.resume(if (allValues.isEmpty() || allValues.isBlank()) "[]" else "[$allValues]")
            } catch (e: Exception) {
                e.printStackTrace()
                it.resume("[]")
            }
        }
    }

    /**
     * Store value from this application.
     *
     * @param key Key for storing caches.
     * @param timeExpire Expire time to custom for caches.
     * @param value Cached content.
     *
     * 在当前应用内存储值
     *
     * @param key 存储缓存的键值
     * @param timeExpire 自定义缓存过期时间
     * @param value 已缓存的内容
     */
    fun putStoreValue(key: String, timeExpire: Long, value: String) {
        // The write is fire-and-forget, so an immediate read may not see it yet.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The content goes through Gson.toJson so that quotes and backslashes stay valid
                // JSON. This layout is exactly what getStoreValue parses when isExpire is true.
                dataStore.edit { settings ->
                    settings[stringPreferencesKey(key)] =
                        "{ \"timeAdded\": ${System.currentTimeMillis()}, \"timeExpire\": $timeExpire, \"content\": ${Gson().toJson(value)} }"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Store value from this application.
     *
     * @param key Key for storing caches.
     * @param value Cached content.
     *
     * 在当前应用内存储值
     *
     * @param key 存储缓存的键值
     * @param value 已缓存的内容
     */
    fun putStoreValue(key: String, value: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The value is stored raw, without timing fields, so read it with isExpire false.
                dataStore.edit { settings -> settings[stringPreferencesKey(key)] = value }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Remove store value from this application.
     *
     * @param key Key for removing caches.
     *
     * 在当前应用内移除存储值
     *
     * @param key 移除缓存的键值
     */
    fun removeStoreValue(key: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                dataStore.edit { settings ->
                    settings.remove(stringPreferencesKey(key))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clear all store values from this application.
     *
     * 在当前应用内清空所有存储值
     */
    fun clearStoreAllValues() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                dataStore.edit {
                    it.clear()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun readStoreAllKeys(): Set<Preferences.Key<*>>? {
        return dataStore.data.map {
            it.asMap().keys
        }.firstOrNull()
    }

}
