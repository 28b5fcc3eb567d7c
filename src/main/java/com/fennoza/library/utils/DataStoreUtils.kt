/*
 * Binds one DataStore<Preferences> for the file data_store and offers typed put and get over it
 * that block the calling thread. The property delegate keeps a single instance per process for
 * that file; init must run before any put or get, or reading the lateinit field throws. Each call
 * waits in runBlocking until the edit is written or the first snapshot is read, so calling it on
 * the main thread stalls it for that disk work.
 */
package com.fennoza.library.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * 进程内唯一的 Preferences DataStore（同一文件只能有一个实例）
 */
private val Context.preferencesStore: DataStore<Preferences> by preferencesDataStore(name = "data_store")

/**
 * @ClassName DataStoreUtils
 * @Description 基于 Preferences DataStore 的本地存储，支持 String、Int、Long、Float、Double、Boolean。
 * 读写均为同步调用（内部 runBlocking），须先调用 [init]。
 */
object DataStoreUtils {

    private lateinit var dataStore: DataStore<Preferences>

    /**
     * 初始化，使用 applicationContext 获取 DataStore
     */
    fun init(context: Context) {
        // Calling init again rebinds the field to the same store, since the delegate keeps one
        // instance.
        dataStore = context.applicationContext.preferencesStore
    }

    /**
     * 保存数据，写入完成后返回；不支持的类型（含 null）抛出 IllegalArgumentException
     */
    fun <T> putValue(key: String, value: T) {
        runBlocking {
            // The branch follows the runtime type of value, so an Int passed as Any still takes
            // the Int case, while null reaches else.
            when (value) {
                is String -> dataStore.edit { saveStringDataEdit(it, key, value) }
                is Int -> dataStore.edit(saveIntEdit(key, value))
                is Long -> dataStore.edit(saveLongEdit(key, value))
                is Float -> dataStore.edit(saveFloatEdit(key, value))
                is Double -> dataStore.edit(saveDoubleEdit(key, value))
                is Boolean -> dataStore.edit(saveBooleanEdit(key, value))
                else -> throw IllegalArgumentException("DataStore不支持的数据类型: $value")
            }
        }
    }

    /**
     * 读取数据，按 [defaultValue] 的类型取值，未保存过时返回 [defaultValue]；
     * [defaultValue] 为 null 时按键名读取已保存的值。读取出现 IO 异常时按空数据处理
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, defaultValue: T): T = runBlocking {
        // The key type follows defaultValue's runtime type: getValue("n", 0) reads the Int key n
        // and returns 0 when nothing is stored. With a null default, any stored entry named key is
        // returned whatever its type, and the cast to T is unchecked.
        dataStore.data
            .catch { handleReadError(this, it) }
            .map { preferences ->
                val value: Any? = when (defaultValue) {
                    is String -> preferences[stringPreferencesKey(key)]
                    is Int -> preferences[intPreferencesKey(key)]
                    is Long -> preferences[longPreferencesKey(key)]
                    is Float -> preferences[floatPreferencesKey(key)]
                    is Double -> preferences[doublePreferencesKey(key)]
                    is Boolean -> preferences[booleanPreferencesKey(key)]
                    else -> preferences.asMap().entries.firstOrNull { it.key.name == key }?.value
                }
                (value ?: defaultValue) as T
            }
            .first()
    }
}
