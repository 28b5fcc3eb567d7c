/*
 * Declares the Retrofit HTTP endpoints for login, device registration and config loading; Retrofit
 * generates the implementation, and the suspend methods must be called from a coroutine. The login
 * methods post a code or token with sign and app_version, either as form fields or as a LoginParam
 * JSON body. Every login method resolves to YiResponse<UserInfo>, so callers unwrap the same
 * envelope whichever login path they take.
 */
package com.brasavio.yim.model.net.api

import com.brasavio.yim.model.bean.DeviceInfo
import com.brasavio.yim.model.bean.LoginParam
import com.brasavio.yim.model.bean.UserInfo
import com.fennoza.library.net.YiResponse
import com.fennoza.merchant.model.constant.CommonConfig
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The form-encoded login methods default cps to an empty string, so the cps field is still sent
 * when a caller omits it.
 */
interface  ApiService {

    /**
     *
     * 微信授权登录
     */
    @FormUrlEncoded
    @POST("sm/login/wechat")
    suspend fun reqWxLogin(@Field("code") code: String,
                           @Field("sign") sign: String,
                           @Field("app_version") app_version: String,
                           @Field("cps") cps: String?=""): YiResponse<UserInfo>
    /**
     *
     * 微信一键绑定账号登录
     */
    @FormUrlEncoded
    @POST("sm/login/code")
    suspend fun bindWxLogin(@Field("code") code: String,
                           @Field("sign") sign: String,
                           @Field("app_version") app_version: String,
                           @Field("cps") cps: String?=""): YiResponse<UserInfo>

    /**
     * 一键登录
     */
    @FormUrlEncoded
    @POST("sm/login/phone")
    suspend fun reqOnceKeyLogin(@Field("umeng_token") umeng_token: String,
                                @Field("sign") sign: String,
                                @Field("app_version") app_version: String,
                                @Field("cps") cps: String?=""): YiResponse<UserInfo>

    /**
     * 一键登录
     */
    @POST("sm/login/phone")
    suspend fun reqOnceKeyLoginJson(@Body body: LoginParam): YiResponse<UserInfo>

    /**
     * Posts device details as form fields; os_name is sent as android unless the caller passes
     * another value.
     */
    @FormUrlEncoded
    @POST("device/register")
    suspend fun registerDevice(
    @Field("os_version") os_version: String,
    @Field("app_version") app_version: String,
    @Field("model_field") model_field: String,
    @Field("mac_address")mac_address: String,
    @Field("imei") imei: String,
    @Field("os_name") os_name: String = "android"
    ): YiResponse<DeviceInfo>


    /**
     * Same endpoint and fields as registerDevice, but the declared result is Call<DeviceInfo>
     * instead of YiResponse<DeviceInfo>; not suspend, the caller executes or enqueues the Call.
     */
    @FormUrlEncoded
    @POST("device/register")
    fun registerDeviceCall(
        @Field("os_version") os_version: String,
        @Field("app_version") app_version: String,
        @Field("model_field") model_field: String,
        @Field("mac_address")mac_address: String,
        @Field("imei") imei: String,
        @Field("os_name") os_name: String = "android"
    ): Call<DeviceInfo>


    @GET
    suspend fun getCommonConfig(@Url url: String): YiResponse<CommonConfig>
}
