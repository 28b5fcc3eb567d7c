package com.fennoza.mall.lib.ud.upload

class QiniuConfig {
    var bucket: String? = null
    /**
     * Internal, so only this module can set the base URL.
     */
    internal var baseUrl: String? = null
    var uploadApi: String = "qiniu"
    var isUrlValidEnabled: Boolean = true
}
