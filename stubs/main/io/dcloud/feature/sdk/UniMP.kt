// Stand-in for the uni-app mini-program SDK (io.dcloud), which no registry serves: the IUniMP the
// stand-in's DCUniMPSDK.openUniMP returns, bound to the DCUniMPActivity that shows it.
package io.dcloud.feature.sdk

import android.content.Intent
import android.os.Looper
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import io.dcloud.feature.sdk.Interface.IUniMP
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal class UniMP(
    override val appid: String,
    val name: String,
    val background: String,
    val wwwPath: String,
    override val arguments: JSONObject,
    override val path: String?,
    val splashClass: Class<out IDCUniMPAppSplashView>?
) : IUniMP {

    @Volatile
    private var running = true

    @Volatile
    var activity: DCUniMPActivity? = null

    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    override val isRuning: Boolean
        get() = running

    override val receivedEvents: List<Pair<String, Any?>>
        get() = events.toList()

    override fun sendUniMPEvent(event: String, data: Any?): Boolean {
        if (!running) return false
        // Only stored for receivedEvents, whereas the real SDK delivers the event to the mini
        // program's uni.onNativeEventReceive listener.
        events.add(event to data)
        return true
    }

    override fun closeUniMP(): Boolean {
        if (!running) return false
        running = false
        DCUniMPSDK.getInstance().onClosed(this)
        activity?.let { page ->
            if (Looper.myLooper() == Looper.getMainLooper()) page.finish() else page.runOnUiThread { page.finish() }
        }
        return true
    }

    override fun startActivityForUniMPTask(intent: Intent): Boolean {
        if (!running) return false
        val page = activity
        if (page != null) {
            page.startActivity(intent)
        } else {
            // 页面尚未创建：从应用上下文新开任务
            DCUniMPSDK.getInstance().startWithAppContext(intent)
        }
        return true
    }

    /** 页面销毁：小程序随之结束 */
    fun onPageDestroyed(page: DCUniMPActivity) {
        if (activity !== page) return
        activity = null
        if (running) {
            running = false
            DCUniMPSDK.getInstance().onClosed(this)
        }
    }
}
