/*
 * Logs every request as method, URL, headers and body before sending it on, then logs status, the
 * final request URL, elapsed time, headers and the response body. A failure further down the chain
 * is logged and rethrown unchanged, so callers see the same exception and no response is logged.
 */
package com.fennoza.library.net.internal.interceptor

import com.fennoza.library.net.utils.LogUtils
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * 默认的请求日志拦截器：通过 [LogUtils] 打印每次请求与响应，
 * 因此 YiHttp.setNetworkLoggingCallback 设置的回调能收到这些日志。
 *
 * 响应体通过 peekBody 读取，调用方仍可完整读取原响应体。
 */
class RequestInterceptor : Interceptor {

    companion object {
        private const val TAG = "RequestInterceptor"

        /** 日志中最多读取的响应体字节数 */
        private const val MAX_BODY_BYTES = 1024L * 1024L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val reqLog = StringBuilder("--> ${request.method} ${request.url}\n")
        request.headers.forEach { (name, value) -> reqLog.append("$name: $value\n") }
        val requestBody = request.body
        if (requestBody != null) {
            val contentType = requestBody.contentType()
            // 文件上传、双工及只能写一次的请求体不读取，以免影响真正的发送
            if (contentType?.type == "multipart" || requestBody.isDuplex() || requestBody.isOneShot()) {
                // contentLength is -1 when the size is not known in advance.
                reqLog.append("(${contentType ?: ""} body, ${requestBody.contentLength()} bytes)")
            } else {
                val buffer = Buffer()
                // Writing a repeatable body into a separate Buffer leaves the body intact for the
                // real send; the charset comes from the content type, otherwise UTF-8.
                requestBody.writeTo(buffer)
                val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                reqLog.append(buffer.readString(charset))
            }
        }
        LogUtils.dTag(TAG, reqLog.toString())

        val startNs = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            LogUtils.e("<-- HTTP FAILED: ${request.url} $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        // response.request is the request that produced this response, which can differ from the
        // one logged above once later interceptors change it.
        val respLog = StringBuilder("<-- ${response.code} ${response.message} ${response.request.url} (${tookMs}ms)\n")
        response.headers.forEach { (name, value) -> respLog.append("$name: $value\n") }
        // peekBody 只读取副本，原响应体留给调用方
        val peeked = response.peekBody(MAX_BODY_BYTES)
        val charset: Charset = peeked.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        respLog.append(peeked.source().readString(charset))
        LogUtils.dTag(TAG, respLog.toString())

        return response
    }
}
