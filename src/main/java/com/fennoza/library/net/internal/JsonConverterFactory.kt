package com.fennoza.library.net.internal

import com.fennoza.library.utils.GsonUtils
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 的 Json 转换工厂，基于项目统一的 Gson（[GsonUtils.gson]）完成请求体与响应体的转换
 */
internal object JsonConverterFactory {

    fun create(): Converter.Factory = GsonConverterFactory.create(GsonUtils.gson)
}
