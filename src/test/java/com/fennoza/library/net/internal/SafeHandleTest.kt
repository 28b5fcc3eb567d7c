/*
 * Checks that handleNetworkException turns each kind of failure into a YiResponse. A
 * RemoteServerException keeps its own code and message. Every other exception maps to code -200,
 * with a message chosen by its type; for an HttpException the message comes from the message field
 * of its JSON error body. A real conversion failure from JsonConverterFactory goes through the
 * same mapping, and so do the extension form and safeApiCall around a throwing block. Last comes
 * the text httpError gives for each HTTP status.
 */
package com.fennoza.library.net.internal

import com.fennoza.library.net.YiResponse
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class SafeHandleTest {

    /**
     * Builds a Retrofit HttpException whose error response carries the given status and raw body;
     * the default empty body is the non-JSON case used by the httpError checks.
     */
    private fun http(code: Int, body: String = "") = HttpException(Response.error<Any>(code, body.toResponseBody()))

    @Test
    fun exceptionsMapToErrorResponses() {
        val cases = listOf(
            RemoteServerException(1001, "登录过期") to YiResponse<Any>(1001, "登录过期", null),
            JsonSyntaxException("x") to YiResponse(-200, "Json语法异常，请检查实体类或Json字段是否正确", null),
            JsonIOException("x") to YiResponse(-200, "Json解析异常", null),
            UnknownHostException("h") to YiResponse(-200, "检查网络或者服务器是否异常", null),
            SocketTimeoutException("t") to YiResponse(-200, "Socket连接超时", null),
            InterruptedIOException("中断") to YiResponse(-200, "中断", null),
            http(500, """{"code":500,"message":"服务器忙"}""") to YiResponse(-200, "服务器忙", null),
            IllegalStateException("其它") to YiResponse(-200, "其它", null),
        )
        // The exception's toString labels each assertion, so a failure names the case that broke.
        for ((e, expected) in cases) assertEquals(e.toString(), expected, handleNetworkException<Any>(e))
        val retrofit = Retrofit.Builder().baseUrl("http://localhost/").build()
        val notJson = runCatching {
            // A plain word is not JSON, so the converter throws and runCatching captures the
            // exception; the expected result shows it lands in the same branch as a
            // JsonSyntaxException.
            JsonConverterFactory.create().responseBodyConverter(YiResponse::class.java, arrayOf(), retrofit)!!.convert("hello".toResponseBody())
        }.exceptionOrNull() as Exception
        assertEquals(YiResponse<Any>(-200, "Json语法异常，请检查实体类或Json字段是否正确", null), handleNetworkException<Any>(notJson))
        assertEquals(YiResponse<Any>(-200, "Socket连接超时", null), SocketTimeoutException().handleNetworkException<Any>())
        assertEquals(YiResponse<Any>(7, "x", null), safeApiCall<Any> { throw RemoteServerException(7, "x") })
        // Each listed status gets its own text, 400 falls to a "code = N" message, and 502,
        // matching no case, yields the message Retrofit's Response.error gives the response.
        assertEquals(
            listOf("服务器好像出了点问题，请稍后再试", "请求地址不存在", "请求被服务器拒绝", "token 失效", "code = 400", "Response.error()"),
            listOf(500, 404, 403, 401, 400, 502).map { httpError(http(it)) }
        )
    }
}
