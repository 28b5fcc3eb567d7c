/*
 * Immutable pair of a nullable url and token, both defaulting to null.
 */
package com.brasavio.yim.model.bean

data class UrlTokenBean(
    val url: String? = null,
    val token: String? = null
)
