/*
 * Immutable share values: a list of urls, a title, a desc and two Int codes.
 */
package com.brasavio.yim.model.bean

data class ShareParam(
    val urls: List<String>,
    val title: String,
    val desc: String,
    val type: Int,
    val materialType: Int
)
