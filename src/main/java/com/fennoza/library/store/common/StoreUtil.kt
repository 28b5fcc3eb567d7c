/*
 * Sends key-value reads and writes to one ILocalStoreManager; until initManager replaces it, an
 * EmptyLocalStoreManager answers, so reads return defaults and writes are lost.
 */
package com.fennoza.library.store.common

import android.content.Context
import kotlin.jvm.JvmStatic

/**
 *  sp 管理类
 */
object StoreUtil {

    @JvmStatic
    fun initManager(context: Context, cls: Class<out ILocalStoreManager>){
        // The class must declare a constructor taking exactly a Context, otherwise
        // getDeclaredConstructor throws and the current manager stays in place.
        val constructor = cls.getDeclaredConstructor(Context::class.java)
        constructor.isAccessible = true
        mManager = constructor.newInstance(context)
    }

    private var mManager : ILocalStoreManager = EmptyLocalStoreManager()

    @JvmStatic
    fun <T> putValue(key: String, value: T) {
        mManager.putValue(key, value)
    }
    @JvmStatic
    fun <T> getValue(key: String, defaultValue: T? = null): T? {
        return mManager.getValue(key, defaultValue)
    }

}
