// Stand-in for the uni-app mini-program SDK (io.dcloud, the host runtime of uni-app mini programs), which
// no registry serves: a plain host in this process that runs no JavaScript.
// - releaseWgtToRunPath really unzips the .wgt (a zip) into <getAppBasePath>/<appId>/www/ and answers
//   code 1 (data: the www path) or -1 (data: the reason), on the main thread.
// - getAppVersionInfo reads version.name / version.code of the installed www/manifest.json.
// - openUniMP starts the stand-in's own DCUniMPActivity, which shows the splashClass splash, closes it
//   (onCloseSplash) and shows a plain page built from www/manifest.json (its name on a light background;
//   a "background" colour in the manifest replaces that background).
// - setOnUniMPEventCallBack keeps the callback; onUniMPEventReceive is the one way for a run to send an
//   event as the mini program would: it is delivered to the kept callback, whose answers the
//   DCUniMPJSCallback keeps.
package io.dcloud.feature.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.DCUniMPJSCallback
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

class DCUniMPSDK private constructor() {

    companion object {
        private val sdk by lazy { DCUniMPSDK() }

        @JvmStatic
        fun getInstance(): DCUniMPSDK = sdk
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var eventCallBack: IOnUniMPEventCallBack? = null

    /** 已打开的小程序，key 为 appid */
    private val opened = ConcurrentHashMap<String, UniMP>()

    /**
     * 初始化，其余需要应用上下文的方法在此之后可用
     */
    fun initialize(context: Context) {
        // Only keeps the application context, whereas the real SDK's initialize also takes a
        // DCSDKInitConfig and a callback and starts its runtime.
        appContext = context.applicationContext ?: context
    }

    fun isInitialize(): Boolean = appContext != null

    private fun requireContext(): Context =
        appContext ?: throw IllegalStateException("DCUniMPSDK 未初始化")

    /**
     * 小程序的根目录（以 / 结尾），每个小程序在 <根目录>/<appid>/ 下，其运行包在 www/
     */
    fun getAppBasePath(context: Context): String {
        val root = context.externalCacheDir?.parentFile ?: context.filesDir
        return File(root, "apps").absolutePath + File.separator
    }

    private fun wwwDir(context: Context, appId: String) = File(File(getAppBasePath(context), appId), "www")

    private fun readManifest(context: Context, appId: String?): JSONObject? {
        if (appId.isNullOrEmpty()) return null
        val file = File(wwwDir(context, appId), "manifest.json")
        if (!file.isFile) return null
        return JSONObject(file.readText())
    }

    /**
     * 小程序运行包是否已释放
     */
    fun isExistsApp(appId: String?): Boolean {
        if (appId.isNullOrEmpty()) return false
        return File(wwwDir(requireContext(), appId), "manifest.json").isFile
    }

    /**
     * 已释放小程序的版本：{"name": version.name, "code": version.code}；未释放或无 version 时为 null
     */
    fun getAppVersionInfo(appId: String?): JSONObject? {
        val version = readManifest(requireContext(), appId)?.optJSONObject("version") ?: return null
        return JSONObject()
            .put("name", version.opt("name"))
            .put("code", version.opt("code"))
    }

    /**
     * 把 wgt 解压到 <getAppBasePath>/<appId>/www/（替换原有运行包），在后台线程解压，在主线程回调：
     * 成功 code 为 1、数据为 www 目录；失败 code 为 -1、数据为原因
     */
    fun releaseWgtToRunPath(
        appId: String?,
        configuration: UniMPReleaseConfiguration,
        callback: (code: Int, pArgs: Any?) -> Unit
    ) {
        Thread({
            val result = runCatching { release(requireContext(), appId, configuration) }
            mainHandler.post {
                result.fold(
                    { callback(1, it) },
                    { callback(-1, it.message ?: it.toString()) }
                )
            }
        }, "DCUniMP-release").start()
    }

    private fun release(context: Context, appId: String?, configuration: UniMPReleaseConfiguration): String {
        require(!appId.isNullOrEmpty()) { "appId 为空" }
        val wgtPath = configuration.wgtPath
        require(!wgtPath.isNullOrEmpty()) { "wgtPath 为空" }
        val wgt = File(wgtPath)
        if (!wgt.isFile) throw IOException("wgt文件不存在: $wgtPath")
        // The real SDK decrypts a password-protected wgt with this password; here any non-empty
        // password fails the release, so the callback gets code -1 with this message.
        if (!configuration.password.isNullOrEmpty()) throw IOException("不支持加密的wgt")

        val www = wwwDir(context, appId)
        val temp = File(www.parentFile, "www.releasing")
        temp.deleteRecursively()
        try {
            if (!temp.mkdirs()) throw IOException("无法创建目录: ${temp.path}")
            val tempRoot = temp.canonicalPath + File.separator
            ZipFile(wgt).use { zip ->
                for (entry in zip.entries()) {
                    val out = File(temp, entry.name)
                    if (!out.canonicalPath.startsWith(tempRoot)) throw IOException("wgt条目越界: ${entry.name}")
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            out.outputStream().use { input.copyTo(it) }
                        }
                    }
                }
            }
            if (!File(temp, "manifest.json").isFile) throw IOException("wgt缺少manifest.json")
            www.deleteRecursively()
            if (!temp.renameTo(www)) throw IOException("无法释放到: ${www.path}")
        } finally {
            temp.deleteRecursively()
        }
        return www.absolutePath
    }

    /**
     * 打开已释放的小程序：在 DCUniMPActivity 中显示启动页与小程序页面。
     * 同一 appid 已打开时先关闭旧的。未释放时抛出异常。
     */
    fun openUniMP(context: Context, appId: String?, configuration: UniMPOpenConfiguration): IUniMP {
        if (appId.isNullOrEmpty()) throw IllegalArgumentException("appId 为空")
        val manifest = readManifest(context, appId)
            ?: throw IllegalStateException("小程序未释放: $appId")
        opened.remove(appId)?.closeUniMP()
        val uniMP = UniMP(
            appid = appId,
            name = manifest.optString("name", appId),
            background = manifest.optString("background"),
            wwwPath = wwwDir(context, appId).absolutePath,
            arguments = JSONObject(configuration.extraData.toString()),
            path = configuration.path,
            splashClass = configuration.splashClass
        )
        opened[appId] = uniMP
        val intent = Intent(context, DCUniMPActivity::class.java)
            .putExtra(DCUniMPActivity.EXTRA_APPID, appId)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return uniMP
    }

    internal fun findOpened(appId: String?): UniMP? = appId?.let { opened[it] }

    internal fun onClosed(uniMP: UniMP) {
        opened.remove(uniMP.appid, uniMP)
    }

    internal fun startWithAppContext(intent: Intent) {
        requireContext().startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * 设置小程序事件回调（只保留最后一次设置的）
     */
    fun setOnUniMPEventCallBack(callBack: IOnUniMPEventCallBack?) {
        eventCallBack = callBack
    }

    /**
     * 以小程序的身份向宿主发送事件：在调用线程交给 setOnUniMPEventCallBack 保留的回调，
     * 宿主的回答记录在 callback.answers。未设置回调时返回 false。
     */
    fun onUniMPEventReceive(appid: String, event: String, data: Any?, callback: DCUniMPJSCallback): Boolean {
        val callBack = eventCallBack ?: return false
        callBack.onUniMPEventReceive(appid, event, data, callback)
        return true
    }
}
