/*
 * Immutable value pairing an id and a path with a login flag.
 */
package com.brasavio.yim.model.bean

data class WxParam(
    val id: String,
    val path: String,
    val isLogin: Boolean
)
