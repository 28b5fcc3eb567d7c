/*
 * Chained request contract in which the start, success, failure-message and finish handlers each
 * return the controller. The suspending subscribe can take a LiveData of RequestState<R> and
 * returns a nullable YiResponse<D>.
 */
package com.fennoza.library.net

import androidx.lifecycle.MutableLiveData

interface ReqController<R, D> {

    fun onStart(action: () -> Unit): ReqController<R, D>

    fun onSuccess(action: (R) -> Unit): ReqController<R, D>

    fun onFailure(action: (String) -> Unit): ReqController<R, D>

    fun onFinish(action: () -> Unit): ReqController<R, D>

    suspend fun subscribe(liveData: MutableLiveData<RequestState<R>>? = null): YiResponse<D>?
}
