package com.fennoza.library.net

import androidx.lifecycle.MutableLiveData
import com.fennoza.library.net.internal.HttpConfig
import com.fennoza.library.net.internal.RetrofitManager
import com.fennoza.library.net.internal.handleNetworkException

object YiHttp {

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
        this.networkLoggingCallback = callback
        return this
    }

    /**
     * 网络日志打印回调
     */
    @PublishedApi
    internal fun onNetworkLogging(msg: String?, tag: String? = null): Boolean {
        // Null or empty messages never reach the callback and count as not handled.
        if (msg.isNullOrEmpty()) return false
        // With no callback registered, nothing is handled.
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
     * T must be an interface because it is handed to getService; any other type throws as soon as
     * build is called.
     */
    inline fun <D : Any, reified R : Any?, reified T> build(): ReqController2<R, D, T> =
        if (T::class.java.isInterface) object : ReqController2<R, D, T> {

            /** 被观察的网络请求 */
            private var api: (suspend T.() -> YiResponse<D>)? = null

            /** 数据变换回调 */
            private var transformCall: ((D?) -> R)? = null

            override suspend fun subscribe(liveData: MutableLiveData<RequestState<R>>?): YiResponse<D> {
                // Both apiCall and transform must be set before subscribe, or it throws before
                // Start is sent.
                val api = this.api ?: throw NullPointerException("调用[apiCall]函数发起请求")
                val transform = this.transformCall
                    ?: throw NullPointerException("调用[transform]函数完成数据填充")
                liveData?.sendData(RequestState.Start)

                //api执行结果
                val response: YiResponse<D> = try {
                    // Exceptions from the call are turned into a YiResponse, so subscribe returns
                    // instead of throwing them.
                    api(getService(T::class.java))
                } catch (e: Exception) {
                    handleNetworkException(e)
                }

                // Transform runs only on a success code; if it throws, its message becomes a Fail
                // state.
                if (response.isSuccess()) runCatching {
                    transform(response.data)
                }.onSuccess {
                    liveData?.sendData(RequestState.Success(it))
                }.onFailure {
                    liveData?.sendData(RequestState.Fail(it.message ?: "未知错误"))
                } else {
                    liveData?.sendData(RequestState.Fail(response.message))
                }

                // The raw response is returned whatever state was posted to liveData.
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
