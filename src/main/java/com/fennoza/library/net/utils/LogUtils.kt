/*
 * Passes every message to YiHttp.onNetworkLogging first; when that returns true the message counts
 * as handled and Logcat is skipped, and null or empty messages are never written.
 */
package com.fennoza.library.net.utils

import android.text.TextUtils
import android.util.Log
import com.fennoza.library.net.YiHttp

object LogUtils {

    /**
     * Resolves to the simple class name of this object.
     */
    private val TAG = javaClass.simpleName
    fun dTag(tag: String?, msg: String?) {
        if (YiHttp.onNetworkLogging(msg = msg, tag = tag)) return
        if (TextUtils.isEmpty(msg)) return
        Log.d(tag, msg!!)
    }

    fun d(message: String?) {
        if (YiHttp.onNetworkLogging(msg = message)) return
        if (!message.isNullOrEmpty()) Log.d(TAG, message)
    }

    fun e(message: String?) {
        if (YiHttp.onNetworkLogging(msg = message)) return
        if (!message.isNullOrEmpty()) Log.e(TAG, message)
    }
}
