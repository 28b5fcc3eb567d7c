/*
 * Immutable wrapper around a single non-null Int named badge.
 */
package com.brasavio.yim.model.bean

data class ResultSetBadgeBean(
    val badge: Int
)
