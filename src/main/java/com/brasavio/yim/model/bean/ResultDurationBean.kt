/*
 * Mutable result holder whose defaults let it be built empty and filled in later.
 */
package com.brasavio.yim.model.bean

data class ResultDurationBean(
        var ret: Int = 0,
        var reason: String? = null,
        var result: String? = null,
        var duration: Int = 0
)
