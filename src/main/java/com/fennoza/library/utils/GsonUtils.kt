/*
 * Wraps one shared Gson instance, created lazily on first use, for converting objects to JSON and
 * JSON back to objects or lists. Each conversion catches exceptions, prints the stack trace and
 * returns an empty string or null instead of throwing, so callers must handle null results.
 */
package com.fennoza.library.utils

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

/**
 * @ClassName GsonUtils
 * @Description Gson 解析
 */
object GsonUtils {

    val gson: Gson by lazy {
        // serializeNulls writes null fields as explicit JSON nulls instead of leaving them out.
        GsonBuilder().serializeNulls().create()
    }

    /**
     * 转为Json
     */
    fun toJson(obj: Any?): String {
        var result = ""
        try {
            result = gson.toJson(obj) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * json转成对象
     */
    fun <T> toObj(json: String?, clazz: Class<T>): T? {
        var result: T? = null
        try {
            if (!TextUtils.isEmpty(json)) {
                result = gson.fromJson(json, clazz)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * json 转成 Type 对象
     */
    fun <T> toObj(json: String?, typeOf: Type): T? {
        try {
            // Null or empty input returns null without calling Gson.
            if (TextUtils.isEmpty(json)) return null
            return gson.fromJson(json, typeOf)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * json转成List
     */
    fun <T> toList(json: String?, clazz: Class<Array<T>>): List<T>? {
        if (TextUtils.isEmpty(json)) return null
        var result: List<T>? = null
        try {
            val array = gson.fromJson(json, clazz)
            // Parsing into the array class and then copying gives a mutable list; malformed JSON
            // throws before this line, so the result stays null.
            result = array.toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 返回空字符串
     */
    fun getAddressJson(context: Context): String {
        return ""
    }
}
