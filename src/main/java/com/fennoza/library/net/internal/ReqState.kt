/*
 * Response codes: SUCCESS is HttpConfig's default success code, and ERROR marks failures built
 * locally.
 */
package com.fennoza.library.net.internal

object ReqState {
    const val SUCCESS = 0 //请求成功的状态码
    const val ERROR = -200 //请求异常
}
