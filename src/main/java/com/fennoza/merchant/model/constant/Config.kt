package com.fennoza.merchant.model.constant

/**
 * 全局配置
 */
object Config {

    /**
     * 后台域名，以 / 结尾；系统属性 yim.host 可指向其他后台
     */
    var host: String = System.getProperty("yim.host") ?: "https://api.example.com/"

    /**
     * 小程序配置，getCommonConfig 成功后赋值
     */
    var uniConfig: UniConfig? = null
}
