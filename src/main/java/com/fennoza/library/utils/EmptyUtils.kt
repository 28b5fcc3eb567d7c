/*
 * Null-safe emptiness checks for strings, where whitespace-only text counts as empty, and for
 * collections.
 */
package com.fennoza.library.utils

import android.text.TextUtils

/**
 * @ClassName EmptyUtils
 * @Description 判空工具
 */
object EmptyUtils {
    /**
     * [是否为空字符串]
     */
    fun isEmpty(str: String?): Boolean {
        // Trimming first makes "  " count as empty.
        return if (null == str) true else TextUtils.isEmpty(str.trim())
    }

    /**
     * [是否集合为空]
     */
    fun <E> isEmpty(list: Collection<E>?): Boolean {
        return null == list || list.isEmpty()
    }
}
