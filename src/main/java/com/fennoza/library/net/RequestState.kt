package com.fennoza.library.net

/**
 * 请求状态
 */
sealed class RequestState<out T> {

    /**
     * Start and Fail use Nothing, so through covariance they fit any RequestState<T>.
     */
    object Start : RequestState<Nothing>()

    data class Success<out T>(val data: T) : RequestState<T>()

    data class Fail(val error: String) : RequestState<Nothing>()
}
