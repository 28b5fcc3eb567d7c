/*
 * Holds the Umeng push callbacks as shared singletons. Two of them only log whether turning push
 * on or off worked. The registration callback stores the device token under
 * StorageKey.KEY_UM_TOKEN. The message handler logs each message, then leaves notification
 * building to the default implementation. None of them is registered with the SDK here; they are
 * exposed as fields for other code to pass in.
 */
package com.brasavio.yim.umeng

import android.app.Notification
import android.content.Context
import com.brasavio.yim.model.constant.StorageKey
import com.umeng.message.IUmengCallback
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage
import com.fennoza.library.store.common.StoreUtil
import com.fennoza.library.net.utils.LogUtils

object UmengUtils {

    private const val WHAT_INIT_SOCKET = 0x1111

    val disableCallback: IUmengCallback = object : IUmengCallback {
        override fun onSuccess() {
            LogUtils.d("关闭umeng推送成功")
        }

        override fun onFailure(p0: String?, p1: String?) {
            LogUtils.d("关闭umeng推送失败==>p0:${p0},p1:${p1}")
        }
    }

    val enableCallback: IUmengCallback = object : IUmengCallback {

        override fun onSuccess() {
            LogUtils.d("打开umeng推送成功")
        }

        override fun onFailure(p0: String?, p1: String?) {
            LogUtils.d("打开umeng推送失败==>p0:${p0},p1:${p1}")
        }
    }

    /**
     * Umeng推送注册回调
     */
    val umengRegisterCallback: IUmengRegisterCallback = object : IUmengRegisterCallback {
        // Runs when push registration succeeds; the token passed in is the one other code can read
        // back from storage.
        override fun onSuccess(deviceToken: String) {
            LogUtils.d("registerUmeng deviceToken:$deviceToken")
            StoreUtil.putValue(StorageKey.KEY_UM_TOKEN, deviceToken)
        }

        // A failed registration is only logged, so nothing is written to storage.
        override fun onFailure(s: String, s1: String) {
            LogUtils.d("registerUmeng onFailure, s is $s, s1 is $s1")
        }
    }

    /**
     * Umeng消息展示
     */
    @JvmField
    val umengMessageHandler: UmengMessageHandler = object : UmengMessageHandler() {

        // Only adds a log line; the notification shown, or null, is whatever the base
        // UmengMessageHandler builds for this message.
        override fun getNotification(context: Context, msg: UMessage): Notification? {
            LogUtils.d("umeng checkSocketStatus.........")
            return super.getNotification(context, msg)
        }
    }
}
