package com.brasavio.yim.model.bean

/**
 * @ClassName: UserInfo
 */
data class UserInfo(
    val apply_id: Long = 0,
    val nickname: String? = "",
    val open_permit: Boolean = false,
    val phone: String? = "",
    val status: Int = 0,
    val store_id: Long = 0,
    val store_manager_id: Long = 0,
    val token: String? = "",
    val user_id: Long = 0,
    var sign: String? = "",
    val bind_wechat_code: String? = "",
    var supportOnceKeyLogin: Boolean = false,//用于区分是否支持一键登录
    var isWxLogin: Boolean = false,//是否是微信登录
    var app_version: String? = ""//app版本号
)
