package com.fennoza.library.utils

import android.content.Context
import com.fennoza.library.store.common.ILocalStoreManager

/**
 * Every ILocalStoreManager call goes to the static DataStoreUtils, so all instances share one
 * store.
 */
class DataStoreManager(context: Context) : ILocalStoreManager(context) {
    override fun init(context: Context) {
        DataStoreUtils.init(context)
    }

    override fun <T> putValue(key: String, value: T) {
        DataStoreUtils.putValue(key, value)
    }

    override fun <T> getValue(key: String, defaultValue: T): T {
        return DataStoreUtils.getValue(key, defaultValue)
    }
}
