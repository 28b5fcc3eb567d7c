/*
 * Returns the index-th type argument of the target's direct generic superclass, or null when the
 * target is null.
 */
package com.fennoza.library.utils

import java.lang.reflect.ParameterizedType

/**
 * 反射工具类
 */
object ReflexHelper {

    /**
     * 获取真实泛型
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getRealType(target: Any?, index: Int = 0): T? {
        if (target == null) return null
        return ((target::class.java.genericSuperclass) as ParameterizedType).actualTypeArguments[index] as T
    }
}
