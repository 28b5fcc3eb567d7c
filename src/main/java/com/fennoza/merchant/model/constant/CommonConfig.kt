package com.fennoza.merchant.model.constant

/**
 * 通用配置，data 为 option_key 对应配置的 json 字符串
 */
data class CommonConfig(
    val option_key: String? = null,
    val data: String? = null
)
