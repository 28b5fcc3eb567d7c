/*
 * Starts a uni mini program inside a FragmentActivity, configured through chained setters. launch
 * checks the installed package's version and manifest. If a url is set and the package is missing
 * or older than versionCode, doLaunch downloads the wgt, releaseWgtToRunPath installs it, and
 * openApp opens it; otherwise openApp runs directly. Once setCommonConfig passes, the onStart,
 * onError and onFinish callbacks report each attempt, and onFinish ends every path. The instance
 * observes the activity's lifecycle so that a bound mini program is closed on destroy.
 */
package com.fennoza.library.mp

import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.fennoza.library.mp.util.getUniAppId
import com.fennoza.mall.lib.ud.DownloadBuilder
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File

class MPLaunchMgr(private val activity: FragmentActivity): DefaultLifecycleObserver {

    /**
     * Registering here means onDestroy fires for this activity without any further call from the
     * caller.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    private val releaseConfig: UniMPReleaseConfiguration by lazy {
        UniMPReleaseConfiguration()
    }
    /**
     * Filled by setParameter, setPath and setCommonConfig, then passed as is to openUniMP.
     */
    private val openConfig = UniMPOpenConfiguration()
    /**
     * Zero by default, so isUpgrade stays false against any installed version code of zero or
     * more.
     */
    private var versionCode = 0
    private var url: String? = ""
    /**
     * For a network url this is derived from the url, so closing, cache clearing and the manifest
     * lookup all key on it.
     */
    private var appId: String? = ""
    // download and release the wgt on the IO thread, serialized by a shared mutex
    private var inIOThreadLaunch = false
    private var enableSplashView = true
    private var splashViewClass: Class<out IDCUniMPAppSplashView>? = SplashView::class.java
    /**
     * Set only by launch; doLaunch reads it to decide whether to close and clear the old instance
     * first.
     */
    private var isUpgrade:Boolean = false
    private var isBindActivity = false
    private var onStart: (()->Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private var onFinish: (()->Unit)? = null

    /**
     * Closes only when bindActivity(true) was set; otherwise the mini program outlives the
     * activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (isBindActivity){
            UniSdk.closeUniMP(appId)
        }
        super.onDestroy(owner)
    }

    /**
     * Accepts either the network url of the wgt package or a plain appId.
     */
    fun setUrlOrAppId(url: String?): MPLaunchMgr {
        // Any non-network string, including null, is taken as the appId and leaves a previously
        // set url unchanged.
        if (URLUtil.isNetworkUrl(url)){
            this.url = url
            appId = url.getUniAppId()
        } else {
            appId = url
        }
        return this
    }

    fun inIOThreadLaunch(enable: Boolean): MPLaunchMgr {
        this.inIOThreadLaunch = enable
        return this
    }

    fun <T: IDCUniMPAppSplashView>setSplashView(splashViewClazz: Class<T>): MPLaunchMgr {
        kotlin.runCatching {
            this.splashViewClass = splashViewClazz
        }
        return this
    }

    fun enableSplashView(enable: Boolean): MPLaunchMgr {
        this.enableSplashView = enable
        return this
    }


    /**
     * A code higher than the installed one makes [launch] download the package again.
     */
    fun setVersionCode(versionCode: Int): MPLaunchMgr {
        this.versionCode = versionCode
        return this
    }

    fun setParameter(key: String, value: Any?): MPLaunchMgr {
        // Adds to the current extraData object, so a later setParameter(json) call replaces these
        // keys entirely.
        openConfig.extraData.put(key,value)
        return this
    }

    fun setParameter(json: String): MPLaunchMgr {
        try {
            // Invalid JSON is only logged, and the previous extraData stays in place.
            openConfig.extraData = JSONObject(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun setPath(path: String): MPLaunchMgr {
        openConfig.path = path
        return this
    }

    fun onError(callback: ((String)->Unit)? = null): MPLaunchMgr {
        this.onError = callback
        return this
    }

    fun onStart(callback: (()->Unit)? = null): MPLaunchMgr {
        this.onStart = callback
        return this
    }

    fun onFinish(callback: (()-> Unit)? = null): MPLaunchMgr {
        this.onFinish = callback
        return this
    }

    /**
     * When set, the mini program is closed together with the activity.
     */
    fun bindActivity(flag: Boolean): MPLaunchMgr {
        this.isBindActivity = flag
        return this
    }

    private fun setCommonConfig(): Boolean {
        // Rejects the launch only when both are empty; the callbacks still fire in start, error,
        // finish order so callers see a complete cycle.
        if (url.isNullOrEmpty() && appId.isNullOrEmpty()) {
            onStart?.invoke()
            onError?.invoke("appId and url cannot be empty")
            onFinish?.invoke()
            return false
        }

        // A null class or a disabled splash leaves openConfig.splashClass as it was.
        splashViewClass?.let {
            if(enableSplashView){
                openConfig.splashClass = it
            }
        }
        return true
    }

    /**
     * Skips the version and manifest checks: a url always leads to a fresh download, and an appId
     * opens whatever is installed.
     */
    fun launchQuick(){
        if (!setCommonConfig()) return
        if (!url.isNullOrEmpty()){
            doLaunch(false)
        } else {
            onStart?.invoke()
            openApp()
        }
    }


    private fun getUniResourcePath(): String {
        // For example, base path "base/" and appId "abc" give "base/abc/www/manifest.json"; its
        // presence marks the package as installed.
        return UniSdk.getInstance().getAppBasePath(activity) + appId + "/www/manifest.json"
    }

    fun launch() {

        if (!setCommonConfig()) return

        val uniResourcePath = getUniResourcePath()

        // When no version is known, isUpgrade keeps the value from any earlier launch.
        val mpVersion = UniSdk.getMpVersion(appId)
        if (mpVersion != null){
            UniSdk.log("version name: ${mpVersion.first} code: ${mpVersion.second}")
            // For example, versionCode 5 against an installed code 3 sets isUpgrade, forcing a
            // download even though the manifest exists.
            isUpgrade = versionCode > mpVersion.second
        }

        if (!url.isNullOrEmpty()) {
            if (!File(uniResourcePath).exists() || isUpgrade) {
                onStart?.invoke()

                if (inIOThreadLaunch){
                    // The lock is held only while doLaunch clears the cache and posts the download
                    // to the main thread, not while the download runs.
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        mutex.withLock {
                            doLaunch()
                        }
                    }
                } else {
                    doLaunch()
                }
            } else {
                openApp()
            }
        } else {
            onStart?.invoke()
            openApp()
        }
    }

    private fun doLaunch(isQuick:Boolean = false){
        // on an upgrade, optionally close the running instance and drop its cached files first
        if (isUpgrade) {
            // Clearing stays off unless UniSdk.config enables it, including when config is null.
            val isUpgradeClearCache = UniSdk.config?.isUpgradeClearCache ?: false
            if (isUpgradeClearCache) {
                UniSdk.closeUniMP(appId)
                UniSdk.clearUniMPCache(activity, appId)
            }
        }

        // DownloadBuilder observes the activity's lifecycle, which only the main thread may do
        activity.runOnUiThread {
        val downloadBuilder = DownloadBuilder(activity).fileRenameMd5(false)
        downloadBuilder.setUrl(url!!)
                .onError {msg->
                    onError?.invoke(msg.orEmpty())
                    onFinish?.invoke()
                }
                .onComplete {
                    // Only the first returned path is used; an empty list counts as a failure.
                    val wgtPath = it.firstOrNull()
                    if (!wgtPath.isNullOrEmpty()) {
                        releaseWgtToRunPath(wgtPath)
                    } else {
                        onError?.invoke("打开失败，请重试！")
                        onFinish?.invoke()
                    }
                }
                .download()
        }
    }

    /**
     * onFinish runs in finally, so it fires once whether opening succeeded, the manifest was
     * missing or an exception was thrown.
     */
    private fun openApp() {
        try {
            val resFile = File(getUniResourcePath())
            if (resFile.exists()) {
                val mp = UniSdk.getInstance()
                        .openUniMP(activity, appId, openConfig)
                // Stored by appId, replacing any earlier entry for the same appId.
                UniSdk.uniMPCaches[appId] = mp
            } else {
                onError?.invoke("uni资源缺失，manifest.json文件不存在，启动失败")
            }
        } catch (e: Exception) {
            // An exception without a message never reaches onError; only its stack trace is
            // printed.
            e.message?.let { onError?.invoke(it) }
            e.printStackTrace()
        } finally {
            onFinish?.invoke()
        }
    }

    private fun releaseWgtToRunPath(wgtPath: String) {
        val wgtFile = File(wgtPath)
        if (wgtFile.exists()) {
            releaseConfig.wgtPath = wgtPath

            DCUniMPSDK.getInstance().releaseWgtToRunPath(appId, releaseConfig) { code, pArgs ->
                if (code == 1) {
                    openApp()
                } else {
                    UniSdk.log(pArgs.toString())
                    onError?.invoke(pArgs.toString())
                    onFinish?.invoke()
                }
            }
        } else {
            onError?.invoke("wgt文件不存在，启动失败")
            onFinish?.invoke()
        }
    }

}
