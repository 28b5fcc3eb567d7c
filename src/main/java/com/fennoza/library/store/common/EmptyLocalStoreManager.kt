/*
 * Acts as a no-op store: writes are dropped, init does nothing and every read returns the caller's
 * default value.
 */
package com.fennoza.library.store.common

import android.content.Context

class EmptyLocalStoreManager : ILocalStoreManager(null) {
    override fun <T> getValue(key: String, defaultValue: T): T {
        // 返回默认值，防止未初始化时调用报错
        return defaultValue
    }

    override fun init(context: Context) {
        // 空的实现，不执行任何操作
    }

    override fun <T> putValue(key: String, value: T) {
        // 空的实现，不执行任何操作
    }
}
