package com.fennoza.library.net

import com.google.gson.annotations.SerializedName
import com.fennoza.library.net.internal.RetrofitManager

/**
 * 实体解析基类
 */
data class YiResponse<T>(
    @SerializedName("code") var code: Int,
    @SerializedName("message") var message: String,
    @SerializedName("data") var data: T?,
) {
    /**
     * 判断[code]是否等于配置中的请求成功状态码
     */
    fun isSuccess() = code == RetrofitManager.get().configs.reqSuccessState
}
