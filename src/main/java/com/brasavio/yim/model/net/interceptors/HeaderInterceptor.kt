/*
 * Adds fixed platform, apikey and app_version headers to every outgoing request by rebuilding it
 * from the chain, then passes the rebuilt request on.
 */
package com.brasavio.yim.model.net.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * @Description 自定义请求头拦截器
 */
class HeaderInterceptor : Interceptor {

    companion object{
        const val TAG = "HeaderInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .addHeader("platform", "Android")
            .addHeader("apikey", "android")
            .addHeader("app_version", "1.1.0")
            .build()
        return chain.proceed(request)
    }
}
