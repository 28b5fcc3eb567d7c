/*
 * Retrofit response converter that reads the whole body as text. If the content type's subtype is
 * octet-stream, it returns that text unparsed; otherwise it parses the text with the given Gson
 * adapter. A first parse into ApiResponse only decides whether the adapter parse is guarded; if
 * the guarded parse fails, the error is logged and "[]" is parsed instead.
 */
package com.fennoza.mall.lib.ud.net.converters

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.fennoza.mall.lib.ud.net.entity.ApiResponse
import com.fennoza.library.net.utils.LogUtils
import okhttp3.MediaType
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type

class JsonRespBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>,
    private val type: Type
) : Converter<ResponseBody, T> {

    override fun convert(responseBody: ResponseBody): T? {
        // The body can be read only once, so the text is kept for every parse below.
        val response = responseBody.string()
        val mediaType: MediaType? = responseBody.contentType()
        return if (mediaType?.subtype == "octet-stream") {
            response as T?
        } else {
            val baseResponse = gson.fromJson(response, ApiResponse::class.java)
            //data 不为空说明接口数据返回正常 直接把response返回出去
            if (baseResponse.data != null) {
                adapter.fromJson(response)
            } else {
                try {
                    //数据为空时同样按原始响应解析 保留错误信息
                    adapter.fromJson(response)
                } catch (e: Exception) {
                    LogUtils.e(e.message)
                    e.printStackTrace()
                    adapter.fromJson("[]")
                }
            }
        }
    }

}
