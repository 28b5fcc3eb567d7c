/*
 * getSplashView remembers the view it creates so that onCloseSplash can remove that view from the
 * parent the SDK passes.
 */
package com.fennoza.library.mp

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView

/**
 * 默认的小程序启动页：铺满的纯色视图，小程序页面就绪后移除
 */
class SplashView : IDCUniMPAppSplashView {

    private var view: View? = null

    override fun getSplashView(context: Context, appid: String?, name: String?, path: String?): View {
        return View(context).apply {
            setBackgroundColor(Color.WHITE)
            view = this
        }
    }

    override fun onCloseSplash(parent: ViewGroup?) {
        view?.let {
            parent?.removeView(it)
        }
        // Cleared even when parent is null, so the view is not held afterwards and a repeat close
        // does nothing.
        view = null
    }
}
