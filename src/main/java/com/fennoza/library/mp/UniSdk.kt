/*
 * Wraps the DCUniMPSDK singleton: init stores a UniSdkConfig and initializes the SDK, and the
 * synchronized uniMPCaches map holds opened mini-programs by appId for getUniMP, closeUniMP and
 * startActivityForUniMPTask. Nothing here adds entries, so callers that open a mini-program must
 * put it in the map. The cache and version helpers read the SDK's app base directory and version
 * info.
 */
package com.fennoza.library.mp

import android.app.Application
import android.content.Context
import android.content.Intent
import com.fennoza.library.net.utils.LogUtils
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import java.io.File
import java.util.Collections

/**
 * uni小程序 SDK 配置
 */
class UniSdkConfig {
    /**
     * 升级小程序时是否先关闭并清除其缓存
     */
    var isUpgradeClearCache: Boolean = false
}

/**
 * uni小程序 SDK 封装：初始化、已打开的小程序、关闭、版本与缓存
 */
object UniSdk {

    private const val TAG = "UniSdk"

    /**
     * 初始化时的配置，未初始化为 null
     */
    var config: UniSdkConfig? = null
        private set

    /**
     * 已打开的小程序，key 为 appId
     */
    val uniMPCaches: MutableMap<String?, IUniMP> = Collections.synchronizedMap(LinkedHashMap())

    /**
     * 初始化 SDK，block 里修改配置
     */
    fun init(application: Application, block: ((UniSdkConfig) -> Unit)? = null) {
        val config = UniSdkConfig()
        // The block edits the fresh config before it is stored, so config never exposes a half-set
        // instance; a second init replaces it.
        block?.invoke(config)
        this.config = config
        DCUniMPSDK.getInstance().initialize(application)
    }

    fun getInstance(): DCUniMPSDK = DCUniMPSDK.getInstance()

    /**
     * 已打开的小程序；未经 MPLaunchMgr 打开时抛出 IllegalStateException
     */
    fun getUniMP(appId: String?): IUniMP {
        return uniMPCaches[appId] ?: throw IllegalStateException("小程序未打开: $appId")
    }

    /**
     * 关闭小程序，appId 为 null 时关闭全部已打开的
     */
    fun closeUniMP(appId: String? = null) {
        // Entries are removed under the map's lock, but each closeUniMP runs after the lock is
        // released, so the SDK's close work never holds it.
        val closing = synchronized(uniMPCaches) {
            if (appId == null) {
                uniMPCaches.values.toList().also { uniMPCaches.clear() }
            } else {
                listOfNotNull(uniMPCaches.remove(appId))
            }
        }
        closing.forEach { it.closeUniMP() }
    }

    /**
     * 在小程序所在的任务栈中启动页面
     */
    fun startActivityForUniMPTask(appId: String?, intent: Intent) {
        val started = uniMPCaches[appId]?.startActivityForUniMPTask(intent) ?: false
        if (!started) {
            log("startActivityForUniMPTask: 小程序未运行 $appId")
        }
    }

    /**
     * 清除小程序缓存：小程序目录下运行包（www）以外的文件；appId 为 null 时清除全部小程序的
     */
    fun clearUniMPCache(context: Context, appId: String? = null) {
        val base = File(getInstance().getAppBasePath(context))
        val appDirs = if (appId == null) {
            // listFiles gives null for a missing or unreadable base, which becomes an empty list
            // and clears nothing.
            base.listFiles()?.filter { it.isDirectory }.orEmpty()
        } else {
            listOf(File(base, appId))
        }
        appDirs.forEach { dir ->
            dir.listFiles()?.filter { it.name != "www" }?.forEach { it.deleteRecursively() }
        }
        log("clearUniMPCache: ${appId ?: "all"}")
    }

    /**
     * 已释放小程序的版本（name, code），未释放时为 null
     */
    fun getMpVersion(appId: String?): Pair<String, Int>? {
        val info = getInstance().getAppVersionInfo(appId) ?: return null
        // optString gives an empty string for a missing code, so that case yields null just like
        // an unreleased app.
        val code = info.optString("code").toIntOrNull() ?: return null
        return info.optString("name") to code
    }

    fun log(msg: String?) {
        LogUtils.dTag(TAG, msg)
    }
}
