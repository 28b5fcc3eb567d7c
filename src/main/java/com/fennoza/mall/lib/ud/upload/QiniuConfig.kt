package com.fennoza.mall.lib.ud.upload

class QiniuConfig {
    var bucket: String? = null
    /**
     * Internal, so only this module can set the base URL.
     */
    internal var baseUrl: String? = null
    var uploadApi: String = "qiniu"
    var isUrlValidEnabled: Boolean = true
    /**
     * 上传地址，如 "http://10.0.2.2:8080"；为空时使用七牛SDK自带的上传域名。
     * An http:// host turns https off; a host without scheme is used over https.
     */
    var uploadHost: String? = null
}
