// Stand-in for the uni-app mini-program SDK's (io.dcloud) event listener, which no registry serves: the
// callback DCUniMPSDK.setOnUniMPEventCallBack keeps; DCUniMPSDK.onUniMPEventReceive delivers to it.
package io.dcloud.feature.sdk.Interface

import io.dcloud.feature.unimp.DCUniMPJSCallback

fun interface IOnUniMPEventCallBack {

    /**
     * 小程序发来事件；data 为小程序传的数据，callback 用来回答小程序
     */
    fun onUniMPEventReceive(appid: String, event: String, data: Any?, callback: DCUniMPJSCallback)
}
