// Stand-in for the uni-app mini-program SDK's (io.dcloud) handle of an opened mini program, which no
// registry serves: what DCUniMPSDK.openUniMP returns. The stand-in runs no JavaScript, so the events the
// host sends are kept in receivedEvents for a run to read, and the extraData/path it was opened with are
// kept as arguments/path.
package io.dcloud.feature.sdk.Interface

import android.content.Intent
import org.json.JSONObject

interface IUniMP {

    /** 小程序 appid */
    val appid: String

    /** 打开后到关闭（或其页面销毁）之前为 true */
    val isRuning: Boolean

    /** 打开时传入的 extraData（小程序读到的启动参数） */
    val arguments: JSONObject

    /** 打开时指定的页面路径，未指定为 null */
    val path: String?

    /** 宿主发给小程序的事件（事件名, 数据），按发送顺序 */
    val receivedEvents: List<Pair<String, Any?>>

    /**
     * 宿主向小程序发送事件；小程序未运行时返回 false
     */
    fun sendUniMPEvent(event: String, data: Any?): Boolean

    /**
     * 关闭小程序（结束其页面）；未运行时返回 false
     */
    fun closeUniMP(): Boolean

    /**
     * 在小程序所在的任务栈中启动 intent；小程序未运行时返回 false
     */
    fun startActivityForUniMPTask(intent: Intent): Boolean
}
