/*
 * Builds a Retrofit Converter.Factory whose request bodies go through GsonConverterFactory on the
 * shared Gson, while response bodies are read whole as one string and parsed by that same Gson for
 * the declared type.
 */
package com.fennoza.library.net.internal

import com.fennoza.library.utils.GsonUtils
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * Retrofit 的 Json 转换工厂，基于项目统一的 Gson（[GsonUtils.gson]）完成请求体与响应体的转换；
 * 响应体用 fromJson 解析，不是 Json 或被截断的响应体抛出 JsonSyntaxException
 */
internal object JsonConverterFactory {

    fun create(): Converter.Factory = object : Converter.Factory() {
        private val gsonFactory = GsonConverterFactory.create(GsonUtils.gson)

        override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>,
            retrofit: Retrofit
        ) = gsonFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)

        // body.use closes the response body whether parsing succeeds or throws.
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit) =
            Converter<ResponseBody, Any> { body -> body.use { GsonUtils.gson.fromJson(it.string(), type) } }
    }
}
