// Stand-in for com.hzw.okhttputils, which no Maven registry serves: the answer of a request,
// delivered on the main thread.
package com.hzw.okhttputils.callback

interface ICallback {

    /** The body of a 2xx answer as text. */
    fun onSuccess(strResponse: String)

    /** [code] is the HTTP status of a non-2xx answer, or -1 when no answer came (with the reason). */
    fun onFailure(code: Int, errorMsg: String)
}
