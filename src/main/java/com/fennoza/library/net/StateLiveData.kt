/*
 * Does with LiveData what the StateFlow helpers do. createStateLiveData lazily makes an empty
 * MutableLiveData of RequestState. observeState maps each state to the start, success, fail and
 * finish callbacks and an optional loading view. register wraps observeState in a chainable
 * CallBuilder. sendData assigns values from any thread by posting to the main looper when called
 * off the main thread.
 */
package com.fennoza.library.net

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

fun <D> createStateLiveData() = lazy {
    MutableLiveData<RequestState<D>>()
}

/**
 * @function             响应式界面
 * @param   start   请求开始回调
 * @param   success 请求成功回调
 * @param   fail    请求失败回调
 * @param   finish  请求结束回调
 */
fun <D> MutableLiveData<RequestState<D>>.observeState(
    owner: LifecycleOwner,
    isShowLoading: Boolean = false,
    start: (() -> Unit)? = null,
    success: ((D) -> Unit)? = null,
    fail: ((String) -> Unit)? = null,
    finish: (() -> Unit)? = null
) {

    // The order differs from the StateFlow path. Start runs before loading is shown, and on
    // Success or Fail, finish runs before loading is hidden. LiveData delivers to this observer
    // only while the owner is at least STARTED.
    observe(owner, Observer { result ->
        when (result) {
            is RequestState.Start -> {
                start?.invoke()
                showHideLoading(owner, isShowLoading, true)
            }
            is RequestState.Success -> {
                success?.invoke(result.data)
                finish?.invoke()
                showHideLoading(owner, isShowLoading, false)
            }
            is RequestState.Fail -> {
                fail?.invoke(result.error)
                finish?.invoke()
                showHideLoading(owner, isShowLoading, false)
            }
        }
    })
}

fun showHideLoading(owner: LifecycleOwner, isShowLoading: Boolean, isShow: Boolean) {
    // Nothing happens unless the owner implements ILoading and isShowLoading is true. For example,
    // with isShowLoading false the loading view is left untouched.
    if (owner is ILoading && isShowLoading) {
        if (isShow) {
            owner.showLoading()
        } else {
            owner.hideLoading()
        }
    }
}

fun <D> MutableLiveData<RequestState<D>>.register(
    owner: LifecycleOwner,
    block: (UiController.() -> Unit)? = null
): CallBuilder<D> {
    return object : CallBuilder<D> {
        var start: (() -> Unit)? = null
        var success: ((D) -> Unit)? = null
        var fail: ((String) -> Unit)? = null
        var finish: (() -> Unit)? = null

        override fun onStart(block: () -> Unit): CallBuilder<D> {
            this.start = block
            return this
        }

        override fun onSuccess(block: (D) -> Unit): CallBuilder<D> {
            this.success = block
            return this
        }

        override fun onFailure(block: (String) -> Unit): CallBuilder<D> {
            this.fail = block
            return this
        }

        override fun onFinish(block: () -> Unit): CallBuilder<D> {
            this.finish = block
            return this
        }

        override fun observe() {
            // The block runs once, here, so the isShowLoading it sets stays fixed for the life of
            // this observer.
            val controller = UiController()
            block?.invoke(controller)
            observeState(owner, controller.isShowLoading, start, success, fail, finish)
        }
    }
}

/**
 * @function           有效调用，获取数据
 */
fun <D> MutableLiveData<RequestState<D>>.getResult(): D? {
    // Returns null when there is no value yet, when the state is Start or Fail, and when a Success
    // carries null data.
    return if (value is RequestState.Success<D>) {
        (value as RequestState.Success<D>).data
    } else null
}

/**
 * 在子线程、主线程中 设置数据
 *
 * 使用说明要点:
 * 1. 在主线程中时，立即设置数据
 * 2. 在子线程中时，流切换到主线程，再设置数据
 */
fun <T> MutableLiveData<T>.sendData(data: T) {
    // On the main thread the value is set at once, so a getResult right after sees it. On any
    // other thread the assignment waits until the main looper runs the posted task.
    if (isMainThread()) {
        value = data
    } else {
        synchronized(this) {
            // Each call posts its own assignment, so values sent from one thread are applied in
            // order and every one reaches observers, unlike postValue, which keeps only the
            // latest.
            mainHandler.post {
                value = data
            }
        }
    }
}

/**
 * The current thread is compared with the thread of the main looper.
 */
fun isMainThread() = Thread.currentThread() == Looper.getMainLooper().thread

/**
 * One handler is shared by every sendData call. It is bound to the main looper, so posted tasks
 * run on the UI thread.
 */
val mainHandler = Handler(Looper.getMainLooper())
