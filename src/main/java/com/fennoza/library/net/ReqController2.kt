/*
 * apiCall sets a suspend call from T to YiResponse<D>, and transform maps a nullable D to R.
 * subscribe takes an optional RequestState LiveData and returns a non-null YiResponse.
 */
package com.fennoza.library.net

import androidx.lifecycle.MutableLiveData

interface ReqController2<R, D, T> {

    fun apiCall(call: suspend (T) -> YiResponse<D>): ReqController2<R, D, T>

    fun transform(callback: (D?) -> R): ReqController2<R, D, T>

    suspend fun subscribe(liveData: MutableLiveData<RequestState<R>>? = null): YiResponse<D>
}
