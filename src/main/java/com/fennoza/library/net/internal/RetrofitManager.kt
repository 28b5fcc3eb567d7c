/*
 * Keeps one shared Retrofit instance, which is built on first use from an HttpConfig that must
 * already have been supplied through initConfigs. The first call to getService creates the
 * Retrofit object, and that in turn creates the OkHttpClient from the config's timeouts and
 * interceptors. Both read configs only once, so later changes to the config do not reach them.
 * isReqSuccess compares a response code with the configured success code.
 */
package com.fennoza.library.net.internal

import com.fennoza.library.net.YiResponse
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

internal class RetrofitManager private constructor() {
    companion object {
        private val retrofitMgr: RetrofitManager by lazy {
            RetrofitManager()
        }

        fun get(): RetrofitManager = retrofitMgr
    }

    internal lateinit var configs: HttpConfig

    /**
     * retrofit 创建对象
     */
    private val retrofit: Retrofit by lazy {
        // This check runs before either lazy value reads configs, so a missing or malformed
        // baseUrl fails here with a clear message.
        checkConfiguration()
        Retrofit.Builder().apply {
            baseUrl(configs.baseUrl)
            client(client)
            addConverterFactory(JsonConverterFactory.create())
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        }.build()
    }

    /**
     * 默认项目标准的 okhttp 实例
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().run {
            connectTimeout(configs.timeout, TimeUnit.SECONDS)
            readTimeout(configs.timeout, TimeUnit.SECONDS)
            callTimeout(configs.timeout, TimeUnit.SECONDS)
            writeTimeout(configs.timeout, TimeUnit.SECONDS)
            // Interceptors are added in list order, so the default RequestInterceptor runs first
            // unless the init block reorders the list.
            for (interceptor in configs.interceptors) {
                addInterceptor(interceptor)
            }
            build()
        }
    }

    /**
     * 检查是否配置了环境
     */
    private fun checkConfiguration() {
        // An uninitialized config and an empty baseUrl both raise the same error.
        if (!this::configs.isInitialized || configs.baseUrl.isEmpty())
            throw NullPointerException("当前HttpConfig配置为null，请调用initConfigs()完成初始化")
        if (!configs.baseUrl.endsWith("/"))
            throw IllegalArgumentException(configs.baseUrl + "--baseUrl必须是/结尾")
    }

    /**
     * 请求成功
     */
    fun isReqSuccess(response: YiResponse<*>?): Boolean {
        checkConfiguration()
        // A null response yields a null code, which never equals the Int success state, so it
        // counts as a failure.
        return response?.code == configs.reqSuccessState
    }

    /**
     * 初始化 HttpConfig
     */
    fun initConfigs(block: (HttpConfig.() -> Unit)) {
        // Only the first call takes effect, and any later block is ignored without notice.
        if (!this::configs.isInitialized) {
            configs = HttpConfig().apply(block)
        }
    }

    /**
     * 创建Api
     */
    fun <S> getService(serviceClass: Class<S>): S = retrofit.create(serviceClass)

}
