/*
 * Adapts a Retrofit Call to a Flow with callbackFlow: the enqueue callbacks put one YiResponse
 * into the channel or close it with the transport error. awaitClose holds the producer open until
 * one of them closes it or the collector is cancelled.
 */
package com.fennoza.library.net

import com.fennoza.library.net.internal.ReqState
import com.fennoza.library.net.internal.handleNetworkException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Returns a cold flow that emits exactly one YiResponse and then completes; each collection
 * enqueues this Call.
 */
fun <D> Call<YiResponse<D>>.asFlow(): Flow<YiResponse<D>> =
    callbackFlow {
        enqueue(object : Callback<YiResponse<D>> {
            override fun onResponse(call: Call<YiResponse<D>>, response: Response<YiResponse<D>>) {
                // Every call that reaches onResponse emits a value, including an error status
                // whose body is null, so only onFailure ends the flow with an exception.
                val result: YiResponse<D> = try {
                    // 响应体为空时以 -200 作为错误码返回
                    response.body() ?: YiResponse(
                        ReqState.ERROR,
                        response.message(),
                        null
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // handleNetworkException turns the exception into the YiResponse emitted in
                    // its place.
                    handleNetworkException(e)
                }
                // The flow closes after its single value, or closes with the send failure as its
                // cause.
                trySendBlocking(result).onSuccess {
                    close()
                }.onFailure {
                    close(it)
                }
            }

            override fun onFailure(call: Call<YiResponse<D>>, t: Throwable) {
                // Transport failures reach the collector as an exception, not as a YiResponse.
                close(t)
            }
        })
        // Cancels the Call if the collector stops before a response arrives.
        awaitClose { this@asFlow.cancel() }
    }
