// Stand-in for com.hzw.okhttputils, which no Maven registry serves: a small builder over OkHttp
// (com.squareup.okhttp3, served) with only the members this app calls.
package com.hzw.okhttputils

import com.hzw.okhttputils.request.GetRequest
import okhttp3.OkHttpClient

object OkHttpUtils {

    /** The client every request goes through; a caller may replace it (e.g. to reach a local server). */
    @JvmStatic
    var okHttpClient: OkHttpClient = OkHttpClient()

    /** Starts a GET request. */
    @JvmStatic
    fun get(): GetRequest = GetRequest(okHttpClient)
}
