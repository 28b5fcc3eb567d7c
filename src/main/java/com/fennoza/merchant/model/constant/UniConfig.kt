/*
 * Holds each mini program's download url and version code, looked up by app id with a default when
 * absent.
 */
package com.fennoza.merchant.model.constant

/**
 * 小程序配置：各小程序的 wgt 下载地址和版本号
 */
data class UniConfig(
    val mp_list: List<UniMPVersion>? = null
)

data class UniMPVersion(
    val app_id: String = "",
    val url: String = "",
    val code: Int = 0
)

/**
 * 没有配置时返回空地址和版本号 0
 */
fun UniConfig?.getUniMPVersion(appId: String): UniMPVersion {
    return this?.mp_list?.firstOrNull { it.app_id == appId } ?: UniMPVersion(appId)
}
