/*
 * Wraps requests made through the Retrofit setup in RetrofitManager into chainable controllers
 * that report progress as RequestState values to an optional LiveData, to callbacks or to a state
 * flow. Setup runs through init, after which services are fetched by class. Each controller stores
 * what its chained setters receive and uses it only when subscribe runs, so the setters must come
 * first. A request that throws anything but cancellation becomes a YiResponse through
 * handleNetworkException. Its data is transformed only when isSuccess holds, and Success or Fail
 * is published from that outcome.
 */
package com.fennoza.library.net

import androidx.lifecycle.MutableLiveData
import com.fennoza.library.net.internal.HttpConfig
import com.fennoza.library.net.internal.RetrofitManager
import com.fennoza.library.net.internal.handleNetworkException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import retrofit2.Call

object YiHttp {

    /**
     * Shared by every caller of the object; while null, onNetworkLogging returns false for every
     * message.
     */
    private var networkLoggingCallback: ((String, String?) -> Boolean)? = null

    /**
     * 初始化配置
     */
    fun init(block: (HttpConfig) -> Unit) {
        RetrofitManager.get().initConfigs(block)
    }

    /**
     * 设置网络日志打印回调
     */
    fun setNetworkLoggingCallback(callback: (String, String?) -> Boolean): YiHttp {
        // Returns the same object so setup calls can be chained.
        this.networkLoggingCallback = callback
        return this
    }

    /**
     * 网络日志打印回调
     */
    @PublishedApi
    internal fun onNetworkLogging(msg: String?, tag: String? = null): Boolean {
        // A null or empty message never reaches the callback; the result is false then and when no
        // callback is set, and otherwise it is whatever the callback returns.
        if (msg.isNullOrEmpty()) return false
        return networkLoggingCallback?.invoke(msg, tag) ?: false
    }

    /**
     * 获取Service接口
     */
    fun <S> getService(serviceClass: Class<S>): S =
        RetrofitManager.get().getService(serviceClass)

    /**
     * 发起一次网络请求
     * @param D 接口返回的data类型
     * @param R 请求返回数据类型
     * @param T 请求所需的Api对象
     */
    @Deprecated(
        message = "不建议使用",
        replaceWith = ReplaceWith("reqData")
    )
    /**
     * T must be an interface, because getService builds the receiver the api lambda runs on; any
     * other T throws IllegalStateException here, before a controller exists.
     */
    inline fun <D : Any, reified R : Any?, reified T> build(): ReqController2<R, D, T> =
        if (T::class.java.isInterface) object : ReqController2<R, D, T> {

            /** 被观察的网络请求 */
            private var api: (suspend T.() -> YiResponse<D>)? = null

            /** 数据变换回调 */
            private var transformCall: ((D?) -> R)? = null

            override suspend fun subscribe(liveData: MutableLiveData<RequestState<R>>?): YiResponse<D> {
                // Both apiCall and transform must be set before subscribe, or it throws before
                // Start is posted.
                val api = this.api ?: throw NullPointerException("调用[apiCall]函数发起请求")
                val transform = this.transformCall
                    ?: throw NullPointerException("调用[transform]函数完成数据填充")
                liveData?.sendData(RequestState.Start)

                //api执行结果
                val response: YiResponse<D> = try {
                    // Exceptions from the call, cancellation aside, are turned into a YiResponse,
                    // so subscribe returns instead of throwing them.
                    api(getService(T::class.java))
                } catch (e: CancellationException) {
                    // A cancelled scope stops here instead of posting a Fail state.
                    throw e
                } catch (e: Exception) {
                    handleNetworkException(e)
                }

                // The transform runs only on a success code, and an exception from it is posted as
                // Fail with its message or UNKNOWN_ERROR. The raw response is returned either way.
                if (response.isSuccess()) runCatching {
                    transform(response.data)
                }.onSuccess {
                    liveData?.sendData(RequestState.Success(it))
                }.onFailure {
                    liveData?.sendData(RequestState.Fail(it.message ?: UNKNOWN_ERROR))
                } else {
                    liveData?.sendData(RequestState.Fail(response.message))
                }

                return response
            }

            override fun transform(callback: (D?) -> R): ReqController2<R, D, T> {
                transformCall = callback
                return this
            }

            override fun apiCall(call: suspend T.() -> YiResponse<D>): ReqController2<R, D, T> {
                api = call
                return this
            }

        } else throw IllegalStateException("T泛型类型不符合")

}

/**
 * 默认错误提示
 */
const val UNKNOWN_ERROR = "未知错误"

/**
 * Unlike build, this controller also runs optional callbacks, and the request lambda needs no
 * service receiver.
 */
inline fun <reified D : Any?, reified R : Any?> reqData(
    noinline api: suspend () -> YiResponse<D>,
    noinline transform: (D) -> R,
) = object : ReqController<R, D> {

    private var onStart: (() -> Unit)? = null
    private var onSuccess: ((R) -> Unit)? = null
    private var onFailure: ((String) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    override fun onStart(action: () -> Unit): ReqController<R,D> {
        onStart = action
        return this
    }

    override fun onSuccess(action: (R) -> Unit): ReqController<R,D> {
        onSuccess = action
        return this
    }

    override fun onFailure(action: (String) -> Unit): ReqController<R,D> {
        onFailure = action
        return this
    }

    override fun onFinish(action: () -> Unit): ReqController<R,D> {
        onFinish = action
        return this
    }

    override suspend fun subscribe(liveData: MutableLiveData<RequestState<R>>?): YiResponse<D> {
        liveData?.sendData(RequestState.Start)
        // onStart always runs on the main thread: inline when already there, otherwise posted, so
        // it may run after the request has begun. The other callbacks run on the thread calling
        // subscribe.
        if (isMainThread()) onStart?.invoke() else mainHandler.post { onStart?.invoke() }
        var res: YiResponse<D>? = null
        var errorMsg = UNKNOWN_ERROR
        // Any Exception from the request but cancellation, which is rethrown, becomes a YiResponse
        // through handleNetworkException, so the checks below always have a response to read.
        res = try { api() } catch (e: CancellationException) { throw e } catch (e: Exception) { e.handleNetworkException() }

        // A failure code reports the server message to onFailure and to the LiveData, and the
        // transform is skipped.
        if (!res.isSuccess()) {
            onFailure?.invoke(res.message)
            liveData?.sendData(RequestState.Fail(res.message))
        }
        if (res.isSuccess()) {
            runCatching {
                // If data is null while D is a non-null type, the cast throws, and that lands in
                // onFailure like a transform error.
                transform(res.data as D)
            }.onSuccess {
                onSuccess?.invoke(it)
                liveData?.sendData(RequestState.Success(it))
            }.onFailure {
                errorMsg = it.message ?: UNKNOWN_ERROR
                onFailure?.invoke(errorMsg)
                liveData?.sendData(RequestState.Fail(errorMsg))
            }
        }
        if (res == null) {
            res = YiResponse(-1, errorMsg, null)
        }
        // Runs after both the success and the failure path.
        onFinish?.invoke()
        return res
    }
}

/**
 * Req data，不转换数据
 */
inline fun <reified D : Any?> reqData(
    noinline api: suspend () -> YiResponse<D>,
): ReqController<D, D> = reqData(api){ it }

/**
 * Infix and returning the receiver, so calls read as "res onSuccess { } onFailure { }". The block
 * runs on the main thread, and only when isSuccess holds.
 */
infix fun <D : Any?> YiResponse<D>.onSuccess(block: (D?) -> Unit): YiResponse<D> {
    return this.apply {
        if (isSuccess()) if (isMainThread()) block.invoke(this.data) else mainHandler.post { block.invoke(this.data) }
    }
}

infix fun <D: Any?> YiResponse<D>.onFailure(block: (String) -> Unit): YiResponse<D> {
    return this.apply {
        // The mirror of onSuccess: the block gets the message on the main thread, only when
        // isSuccess is false.
        if (!isSuccess()) if (isMainThread()) block.invoke(this.message?: UNKNOWN_ERROR) else mainHandler.post { block.invoke(this.message?: UNKNOWN_ERROR) }
    }
}

/**
 * Flow controller 构建Flow请求
 */
fun <D : Any?, R : Any?> flowController(
    calls: Array<Call<YiResponse<D>>>,
    transform: (D) -> R,
): FlowController<R> {
    return object : FlowController<R> {
        override suspend fun subscribe(wrapper: StateFlowWrapper<R>) {
            // combine emits once every flow has emitted and again whenever any of them emits. Only
            // the first call's data is transformed, and null data gives a null value.
            val flows = mutableListOf<Flow<YiResponse<D>>>()
            calls.iterator().forEach { flows.add(it.asFlow()) }
            // 只取第一个请求的数据进行转换
            combine(flows) { responses -> responses[0].data?.let { d -> transform(d) } }
                .onStart {
                    // Set before the calls are collected, so observers see Start first.
                    wrapper.stateFlow.value = RequestState.Start
                }
                .catch {
                    // An exception from any call or from the transform sets Fail with its message
                    // and ends collection.
                    wrapper.stateFlow.value = RequestState.Fail(it.message ?: UNKNOWN_ERROR)
                }
                .onEach {
                    // Each combined value is published as Success; the cast is unchecked, so a
                    // null from empty data passes through.
                    wrapper.stateFlow.value = RequestState.Success(it as R)
                }
                .onCompletion { }
                .collect()
        }
    }
}

/**
 * Shorthand for flowController with a single call, which is then also the call whose data gets
 * transformed.
 */
fun <D : Any?, R : Any?> reqDataFlow(
    call: Call<YiResponse<D>>,
    transform: (D) -> R,
) = flowController(arrayOf(call), transform)
