package com.fennoza.mall.lib.ud.net.entity

/**
 * 接口返回的实体
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
