// Stand-in for the uni-app mini-program SDK (io.dcloud), which no registry serves: the activity the
// stand-in's DCUniMPSDK.openUniMP starts. It shows the mini program's page as a plain view built from the
// released www/manifest.json (no JavaScript runs), with the splashClass splash over it until the page is
// ready, then calls the splash's onCloseSplash(parent).
package io.dcloud.feature.sdk

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

/**
 * Runs in the host app's own process and finds its mini program in the DCUniMPSDK singleton,
 * whereas the real SDK runs each mini program in a process of its own.
 */
class DCUniMPActivity : FragmentActivity() {

    companion object {
        const val EXTRA_APPID = "appid"
    }

    private var uniMP: UniMP? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mp = DCUniMPSDK.getInstance().findOpened(intent.getStringExtra(EXTRA_APPID))
        if (mp == null || !mp.isRuning) {
            finish()
            return
        }
        uniMP = mp
        mp.activity = this

        val root = FrameLayout(this)
        val page = createPage(mp)
        root.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)

        // 重建的页面不再显示启动页
        if (savedInstanceState != null) return
        val splash = mp.splashClass?.getDeclaredConstructor()?.newInstance() ?: return
        val splashView = splash.getSplashView(this, mp.appid, mp.name, mp.wwwPath)
        root.addView(splashView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // 页面挂到窗口并完成布局后关闭启动页
        page.post {
            if (isFinishing) return@post
            splash.onCloseSplash(root)
            if (splashView.parent === root) root.removeView(splashView)
        }
    }

    private fun createPage(mp: UniMP): View {
        val background = runCatching { Color.parseColor(mp.background) }.getOrDefault(Color.rgb(0xF2, 0xF2, 0xF2))
        return TextView(this).apply {
            text = mp.name
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(0x33, 0x33, 0x33))
            setBackgroundColor(background)
        }
    }

    override fun onDestroy() {
        // 配置变更重建时小程序继续运行，新页面重新绑定
        if (!isChangingConfigurations) uniMP?.onPageDestroyed(this)
        super.onDestroy()
    }
}
