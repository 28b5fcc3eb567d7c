/*
 * Extension functions on GsonUtils wrap its conversions so that any Exception is caught and turned
 * into a fallback value instead of reaching the caller.
 */
package com.fennoza.library.utils.ext

import com.fennoza.library.utils.GsonUtils

/**
 * 使用try-catch包装GsonUtil.toObj()，保证不会出现意外
 */
fun <T> GsonUtils.toObjTry(json: String?, clazz: Class<T>): T? = try {
    toObj(json, clazz)
} catch (e: Exception) {
    // Any Exception yields null here, while Errors still propagate because only Exception is
    // caught.
    null
}

/**
 * 使用try-catch包装GsonUtil.toJson(),保证不会出现意外
 */
fun GsonUtils.toJsonTry(obj: Any?): String = try {
    toJson(obj)
} catch (e: Exception) {
    ""
}

/**
 * 使用try-catch包装GsonUtil.toList(),保证不会出现意外
 */
fun <T> GsonUtils.toListTry(json: String?, clazz: Class<Array<T>>): List<T>? = try {
    toList(json, clazz)
} catch (e: Exception) {
    null
}
