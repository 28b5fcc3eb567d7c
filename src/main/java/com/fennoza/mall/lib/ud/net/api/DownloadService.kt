/*
 * Retrofit calls that stream a response from a full URL given per call; @Streaming leaves the body
 * unbuffered for the caller to read.
 */
package com.fennoza.mall.lib.ud.net.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadService {
    @Streaming
    @GET
    fun downloadAudio(@Url url: String): Call<ResponseBody>

    /**
     * Identity encoding asks the server not to compress the body.
     */
    @Streaming
    @Headers(value = ["Accept-Encoding:identity"])
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>

    @Streaming
    @GET
    fun downloadFileRange(@Url url: String, @Header("Range") range: String): Call<ResponseBody>
}
