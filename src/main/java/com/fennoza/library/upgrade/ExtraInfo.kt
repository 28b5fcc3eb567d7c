package com.fennoza.library.upgrade

/**
 * 扩展的信息
 */
data class ExtraInfo(
    val android: AndroidExtra? = null,
    var isStaff: Boolean = false
)
