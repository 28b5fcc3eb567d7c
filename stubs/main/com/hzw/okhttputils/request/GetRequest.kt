// Stand-in for com.hzw.okhttputils, which no Maven registry serves: a GET request built from a url
// and query parameters, run asynchronously on OkHttp with its answer posted to the main thread.
package com.hzw.okhttputils.request

import android.os.Handler
import android.os.Looper
import com.hzw.okhttputils.callback.ICallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class GetRequest(private val client: OkHttpClient) {

    private var url: String = ""
    private val parameters = linkedMapOf<String, String>()

    fun url(url: String): GetRequest {
        this.url = url
        return this
    }

    /** Added to the url's query string (encoded) when the request runs. */
    fun addParameter(key: String, value: String): GetRequest {
        parameters[key] = value
        return this
    }

    fun execute(callback: ICallback) {
        val request = try {
            val httpUrl = url.toHttpUrl().newBuilder().apply {
                parameters.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            Request.Builder().url(httpUrl).get().build()
        } catch (e: IllegalArgumentException) {
            // Not an http(s) url.
            mainHandler.post { callback.onFailure(-1, e.message ?: url) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onFailure(-1, e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use { it.body?.string().orEmpty() }
                } catch (e: IOException) {
                    mainHandler.post { callback.onFailure(-1, e.message ?: e.toString()) }
                    return
                }
                mainHandler.post {
                    if (response.isSuccessful) callback.onSuccess(body)
                    else callback.onFailure(response.code, body.ifEmpty { response.message })
                }
            }
        })
    }

    private companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
