/*
 * Builds the Retrofit services for downloads and uploads, each on its own OkHttpClient with
 * 30-second read and connect timeouts and connection retry. The two services are created lazily on
 * first access and then reused. Only the upload client logs requests and responses. isLinkValid
 * works apart from them, probing a URL with a plain HEAD request.
 */
package com.fennoza.mall.lib.ud.net

import com.fennoza.mall.lib.ud.net.api.DownloadService
import com.fennoza.mall.lib.ud.net.api.QiNiuApiService
import com.fennoza.mall.lib.ud.net.converters.JsonConverterFactory
import com.fennoza.library.net.utils.LogUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object YiNet {

    /**
     * Built with isDownload = true, so its client has no logging interceptor and response bodies
     * stay streamed.
     */
    internal val downloadService: DownloadService by lazy { create(true).create(DownloadService::class.java) }

    internal val uploadService: QiNiuApiService by lazy { create(false).create(QiNiuApiService::class.java) }

    private fun getHttpClient(isDownload: Boolean): OkHttpClient {
        val client = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        // Download responses skip this interceptor because it reads the whole response body into
        // memory.
        if (!isDownload) {
            client.addInterceptor {
                val url = it.request().url
                val requestBody = it.request().body
                val parameterNames = url.queryParameterNames
                LogUtils.d("YiNet request url: $url")
                LogUtils.d("YiNet request params: $parameterNames")
                LogUtils.d("YiNet request body: ${requestBody?.toString()}")
                val response = it.proceed(it.request())
                val body = response.body
                // string() consumes and closes the body, so a new body is built from the same text
                // and content type; without this, callers would get a body that was already read.
                val responseString = body?.string()
                val responseBody = responseString?.toResponseBody(body?.contentType())
                LogUtils.d("YiNet response url: ${response.request.url}")
                LogUtils.d("YiNet response body: $responseString")
                response.newBuilder().body(responseBody).build()
            }
        }
        return client.build()
    }

    internal fun create(isDownload: Boolean): Retrofit {
        val builder = Retrofit.Builder()
            .baseUrl("https://www.shop.example/")
            .client(getHttpClient(isDownload))
            .apply {
                if (!isDownload) addConverterFactory(JsonConverterFactory.create())
            }
            .addConverterFactory(JsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        return builder.build()
    }

    /**
     * Get Service
     */
    private fun <S> getService(serviceClass: Class<S>): S {
        // The flag is true only for DownloadService; each call builds a new client and Retrofit
        // rather than reusing the lazy instances.
        return create(serviceClass == DownloadService::class.java).create(serviceClass)
    }

    /**
     * Check Link. Check if Link is Valid
     */
    fun isLinkValid(url: String): Boolean {
        val client = OkHttpClient()
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, and this line
        // sits outside the try, so that exception reaches the caller.
        val request = Request.Builder().url(url).head().build()
        try {
            client.newCall(request).execute().use {
                // Only exactly 200 counts as valid, and use closes the response; an IOException
                // falls through to return false.
                return it.code == 200
            }
        } catch (e: IOException) {
        }
        return false
    }
}
