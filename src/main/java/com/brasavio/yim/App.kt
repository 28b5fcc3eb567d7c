/*
 * Initializes process-wide services when the Application is created. These are activity tracking,
 * the local store set up with DataStoreManager, the HTTP client with header and token
 * interceptors, the upload module, the uni mini-program SDK with its event callback, Umeng push,
 * and the upgrade manager. The HTTP client and the upload module share Config.host as their
 * server. The upload module's debug mode follows the debuggable flag of the installed build.
 */
package com.brasavio.yim

import android.app.Application
import android.content.pm.ApplicationInfo
import com.brasavio.yim.model.net.interceptors.HeaderInterceptor
import com.brasavio.yim.model.net.interceptors.TokenInterceptor
import com.brasavio.yim.umeng.UmengUtils
import com.brasavio.yim.utils.UniEventHelper
import com.brasavio.yim.utils.UpgradeMgr
import com.fennoza.library.context.ActivityMgr
import com.fennoza.library.mp.UniSdk
import com.fennoza.library.net.YiHttp
import com.fennoza.library.store.common.StoreUtil
import com.fennoza.library.utils.DataStoreManager
import com.fennoza.mall.lib.ud.UploadInitializer
import com.fennoza.merchant.model.constant.Config
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent

class App : Application() {

    companion object {
        // 友盟 key（占位）
        private const val UMENG_APP_KEY = "YOUR_APP_KEY"
        private const val UMENG_MESSAGE_SECRET = "YOUR_MESSAGE_SECRET"
        private const val UMENG_CHANNEL = "official"
    }

    override fun onCreate() {
        super.onCreate()
        // True only when the installed package carries FLAG_DEBUGGABLE, so the value follows the
        // build that is running rather than any constant.
        val isDebug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        ActivityMgr.init(this)
        StoreUtil.initManager(this, DataStoreManager::class.java)
        YiHttp.init {
            it.baseUrl = Config.host
            it.interceptors.addAll(listOf(HeaderInterceptor(), TokenInterceptor()))
        }
        UploadInitializer.init(Config.host, isDebug)

        UniSdk.init(this)
        UniEventHelper.setMPEventCallback(this)

        initUmeng()

        UpgradeMgr.initialize(this)
    }

    /**
     * 友盟推送：注册结果与消息展示交给 UmengUtils
     */
    private fun initUmeng() {
        // preInit comes before init with the same key and channel; init then adds the phone device
        // type and the push message secret.
        UMConfigure.preInit(this, UMENG_APP_KEY, UMENG_CHANNEL)
        UMConfigure.init(this, UMENG_APP_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, UMENG_MESSAGE_SECRET)
        val pushAgent = PushAgent.getInstance(this)
        // Both the message handler and the registration callback come from UmengUtils, and the
        // handler is attached before register is called.
        pushAgent.messageHandler = UmengUtils.umengMessageHandler
        pushAgent.register(UmengUtils.umengRegisterCallback)
    }
}
