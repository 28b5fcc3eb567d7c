/*
 * Base for key-value stores with typed put and get.
 */
package com.fennoza.library.store.common

import android.content.Context

/**
 * 本地存储管理基类，构造时传入 context 即初始化
 */
abstract class ILocalStoreManager(context: Context?) {

    init {
        // Runs before subclass properties are initialized; a null context skips init entirely.
        context?.let { init(it) }
    }

    abstract fun init(context: Context)

    abstract fun <T> putValue(key: String, value: T)

    abstract fun <T> getValue(key: String, defaultValue: T): T
}
