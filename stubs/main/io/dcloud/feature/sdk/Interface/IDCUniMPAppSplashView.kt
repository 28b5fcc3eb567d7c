// Stand-in for the uni-app mini-program SDK's (io.dcloud) splash interface, which no registry serves:
// the stand-in's DCUniMPActivity creates the class given as UniMPOpenConfiguration.splashClass (no-argument
// constructor), shows getSplashView over the page and calls onCloseSplash(parent) once the page is ready.
package io.dcloud.feature.sdk.Interface

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface IDCUniMPAppSplashView {

    /**
     * 启动页视图；appid、name 为小程序的 appid 与 manifest.json 的 name，path 为其 www 目录
     */
    fun getSplashView(context: Context, appid: String?, name: String?, path: String?): View

    /**
     * 小程序页面就绪后调用，parent 为承载启动页的容器
     */
    fun onCloseSplash(parent: ViewGroup?)
}
