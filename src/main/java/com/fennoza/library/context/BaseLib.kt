/*
 * Gives static access to the application context and its resources through ContextUtils.getApp().
 * It also offers a shared Handler bound to the main looper.
 */
package com.fennoza.library.context

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.fennoza.library.utils.ContextUtils

object BaseLib {

    /**
     * The Handler is created on first access and posts its work to the main thread.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun getContext(): Context = ContextUtils.getApp()

    fun getResources(): Resources = ContextUtils.getApp().resources

    fun getString(@StringRes id: Int): String {
        return ContextUtils.getApp().resources.getString(id)
    }

    fun getColor(@ColorRes id: Int): Int {
        return ContextUtils.getApp().resources.getColor(id)
    }

}
