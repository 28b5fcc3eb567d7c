/*
 * Holds a compressed image's path, its pixel size and whether it is a GIF.
 */
package com.fennoza.mall.lib.ud.net.entity

data class CompressResult(
    var isGif: Boolean,
    var path: String,
    var width: Int,
    var height: Int,
)
