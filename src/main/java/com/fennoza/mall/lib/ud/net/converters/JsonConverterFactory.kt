/*
 * Builds Retrofit converters that share one Gson instance. Responses are decoded by
 * JsonRespBodyConverter, using the Gson adapter for the declared return type. Request bodies are
 * passed unchanged to a GsonConverterFactory built on that same Gson, so both directions use the
 * same serialization settings.
 */
package com.fennoza.mall.lib.ud.net.converters

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * Gson 转换工厂：响应体交给 [JsonRespBodyConverter] 解析，请求体按普通 Gson 序列化。
 */
class JsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    // Request bodies are written by Retrofit's own Gson converter on the same Gson.
    private val gsonFactory = GsonConverterFactory.create(gson)

    companion object {
        // @JvmOverloads also gives Java callers a create() with no arguments, which uses a default
        // Gson.
        @JvmStatic
        @JvmOverloads
        fun create(gson: Gson = Gson()): JsonConverterFactory = JsonConverterFactory(gson)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        // The cast widens the adapter to Any? so that JsonRespBodyConverter can hold it for any
        // return type.
        @Suppress("UNCHECKED_CAST")
        val adapter = gson.getAdapter(TypeToken.get(type)) as TypeAdapter<Any?>
        return JsonRespBodyConverter(gson, adapter, type)
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        return gsonFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
    }
}
