package com.fennoza.library.upgrade

/**
 * 扩展字段
 */
data class AndroidExtra(
    val staff: Boolean = false,
    val channel: List<String>? = null,
    val tryInstallLocalApk : Boolean = true
)
