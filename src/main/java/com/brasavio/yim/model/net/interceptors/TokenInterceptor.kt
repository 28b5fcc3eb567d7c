/*
 * Proceeds with each request as given, checks the response status against TOKEN_INVALID (401), and
 * returns that same response to the caller.
 */
package com.brasavio.yim.model.net.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * @Description token失效拦截器
 */
class TokenInterceptor : Interceptor {

    companion object{
        const val TAG = "TokenInterceptor"
        const val TOKEN_INVALID = 401
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        when (response.code) {
            TOKEN_INVALID -> {
            }
        }
        return response
    }
}
