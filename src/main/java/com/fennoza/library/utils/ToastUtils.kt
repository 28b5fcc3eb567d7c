/*
 * Shows short toasts on the main thread, after dropping or rewording certain network error
 * messages. A single Toast is created lazily and then reused. Its Application comes from a
 * reflective ActivityThread lookup, which is cached in sApplication.
 */
package com.fennoza.library.utils

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import kotlin.jvm.Volatile

object ToastUtils {
    private var toast: Toast? = null
    private const val connectError = "failed to connect to"
    private const val unknownHostError = "unable to resolve host"
    private const val respError = "resp error:"
    private const val userNotFound = "user not found"

    @Volatile
    private var sApplication: Application? = null

    @Suppress("DEPRECATION")
    fun show(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        // Matching uses a lowercased copy so the markers match in any case, while the original
        // text is what gets shown.
        val msg = text.toString().lowercase()
        // A "resp error:" message is dropped unless it also reports a connection failure, in which
        // case it is replaced with the friendly message below.
        if (msg.contains(respError) && !msg.contains(connectError)) {
            return
        }
        if (msg.contains(userNotFound)) {
            return
        }
        var textMessage: CharSequence = text
        if (msg.contains(connectError)) {
            textMessage = "网络不佳，请稍后再试"
        }
        if (msg.contains(unknownHostError)) {
            textMessage = "网络不佳，请稍后再试"
        }
        // Posting keeps Toast calls on the main looper whichever thread calls show; when the toast
        // already exists, setText swaps its message.
        mainHandler.post {
            if (toast == null) {
                toast = Toast.makeText(getApp(), textMessage, Toast.LENGTH_SHORT)
            } else {
                toast?.setText(textMessage)
            }
            toast?.show()
        }
    }

    fun threadShow(text: CharSequence?) {
        // show already posts to the main thread, so this adds a second hop before the toast
        // appears.
        mainHandler.post { show(text) }
    }

    val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private fun getApp(): Application {
        if (sApplication == null) {
            synchronized(
                ToastUtils::class.java
            ) {
                try {
                    val c = Class.forName("android.app.ActivityThread")
                    val curActThr = c.getMethod("currentActivityThread").invoke(c)
                    val app = curActThr.javaClass
                        .getMethod("getApplication").invoke(curActThr)
                    sApplication = app as Application
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // If the reflective lookup throws, sApplication stays null and this line throws
        // NullPointerException.
        return sApplication!!
    }
}
