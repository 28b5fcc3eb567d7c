// Stand-in for the uni-app mini-program SDK's (io.dcloud) open options, which no registry serves: what
// DCUniMPSDK.openUniMP reads (launch parameters, page path, splash class).
package io.dcloud.feature.unimp.config

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import org.json.JSONObject

class UniMPOpenConfiguration {

    /** 传给小程序的启动参数 */
    var extraData: JSONObject = JSONObject()

    /** 打开的页面路径，null 为首页 */
    var path: String? = null

    /** 启动页类，null 不显示启动页 */
    var splashClass: Class<out IDCUniMPAppSplashView>? = null
}
