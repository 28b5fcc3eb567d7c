/*
 * Holds the settings RetrofitManager reads when it builds its client: the base URL, the success
 * code, the interceptors (starting with a RequestInterceptor) and a fixed ten-second timeout.
 */
package com.fennoza.library.net.internal

import com.fennoza.library.net.internal.interceptor.RequestInterceptor
import okhttp3.Interceptor

class HttpConfig {
    /**
     * 域名
     */
    var baseUrl: String = ""

    /**
     * 响应成功的状态码 { @link ReqState#SUCCESS}
     */
    var reqSuccessState = ReqState.SUCCESS

    /**
     * 携带默认的请求消息拦截器
     */
    val interceptors: MutableList<Interceptor> = mutableListOf(RequestInterceptor())

    /**
     * 请求超时时长
     */
    val timeout: Long = 10L
}
