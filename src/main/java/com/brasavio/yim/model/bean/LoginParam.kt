/*
 * Immutable login values where only cps is optional, defaulting to an empty string.
 */
package com.brasavio.yim.model.bean

data class LoginParam(
    val umeng_token: String,
    val sign: String,
    val app_version: String,
    val cps: String = ""
)
