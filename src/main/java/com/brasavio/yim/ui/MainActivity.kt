/*
 * Hosts a uni mini-program inside this activity and shows a loading or error view around it.
 * initData asks the view model for the launch config, and the observer registered on
 * liveDataConfig shows loading on start, calls launchMP on success and shows the empty layout on
 * failure. launchMP closes any running mini-program, looks up the stored version for the app id,
 * and launches it; after it finishes it sends the stored push token. Event-bus events can show the
 * error view, finish the activity, or update the launcher badge, and the reload button repeats the
 * config request.
 */
package com.brasavio.yim.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.brasavio.yim.R
import com.brasavio.yim.model.constant.StorageKey
import com.brasavio.yim.model.event.UniMPStateEvent
import com.brasavio.yim.model.event.UniResultIsUniForegroundEvent
import com.brasavio.yim.utils.XiaomiBadgeUtil
import com.brasavio.yim.view.UniLoadingView
import com.brasavio.yim.viewmodel.MainViewModel
import com.fennoza.app.base.ext.dismissLoading
import com.fennoza.library.mp.MPLaunchMgr
import com.fennoza.library.mp.UniSdk
import com.fennoza.library.net.register
import com.fennoza.library.store.common.StoreUtil
import com.fennoza.library.utils.Immersion
import com.fennoza.library.utils.ToastUtils
import com.fennoza.library.views.roundview.RoundTextView
import com.fennoza.merchant.base.BaseActivity
import com.fennoza.merchant.model.constant.Config
import com.fennoza.merchant.model.constant.getUniMPVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Scoped to this activity's ViewModelStore, so the same instance survives configuration
     * changes.
     */
    private val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory }
    )

    /**
     * The views below are looked up on first access, so they must not be read before the layout
     * from getLayoutId is set.
     */
    private val progressBar:ProgressBar by lazy{
        findViewById<ProgressBar>(R.id.progress_bar)
    }

    private val emptyLayout:View by lazy{
        findViewById<View>(R.id.ll_empty_layout)
    }

    private val tvErrMsg:TextView by lazy{
        findViewById<TextView>(R.id.tv_error)
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears any launcher badge count to 0 each time the activity is created.
        ShortcutBadger.applyCount(this,0)

        val immersion: Immersion.Builder = Immersion().with(this)
        with(immersion) {
            fullScreen(true)
            statusBarDarkFont(true)
            init()
        }

        // Resets the first-load flag to true on every creation of this activity, in the shared
        // preferences file named by KEY_UNI_CACHE_NAME.
        getSharedPreferences( StorageKey.KEY_UNI_CACHE_NAME,MODE_MULTI_PROCESS).edit()
            .putBoolean(StorageKey.KEY_IS_FIRST_LOAD, true)
            .apply()
    }

    override fun registerObserver() {
        viewModel.liveDataConfig.register(this)
            .onStart {
                displayLoading()
            }
            .onSuccess {
                launchMP()
            }
            .onFailure {
                showEmptyLayout()
            }
            .observe()

        // events are handled immediately rather than once after resume
        val isOnlyConsumeOnce = false

        // Because isOnlyConsumeOnce is false, only the else branches run. The other branch would
        // wait until resumed and mark the event consumed, so a redelivered event would be skipped.
        LiveEventBus.get(UniMPStateEvent::class.java)
            .observe(this) {
                if (isOnlyConsumeOnce) {
                    lifecycleScope.launchWhenResumed {
                        if (it.isConsumed) return@launchWhenResumed
                        if (it.isWhiteScreen) {
                            showEmptyLayout()
                        }
                        if (it.isDestroy) {
                            finish()
                        }
                        it.isConsumed = true
                    }
                } else {
                    if (it.isWhiteScreen) {
                        showEmptyLayout()
                    }
                    if (it.isDestroy) {
                        finish()
                    }
                }
            }

        // Sets the badge to the event's number only when the mini-program reports it is not in the
        // foreground.
        LiveEventBus.get(UniResultIsUniForegroundEvent::class.java)
            .observe(this) {
                if (isOnlyConsumeOnce) {
                    lifecycleScope.launchWhenResumed {
                        if (it.isConsumed) return@launchWhenResumed
                        if (!it.foreground) {
                            XiaomiBadgeUtil.setBadgeCount(this@MainActivity, it.number)
                        }
                        it.isConsumed = true
                    }
                } else {
                    if (!it.foreground) {
                        XiaomiBadgeUtil.setBadgeCount(this@MainActivity, it.number)
                    }
                }
            }

    }

    override fun initData() {
        viewModel.getLaunchMPConfig()
    }

    override fun initListener() {
        init()

        // Shows loading at once, waits one second, then requests the config again. The config
        // observer then relaunches the mini-program or shows the error view.
        findViewById<RoundTextView>(R.id.btn_reload).setOnClickListener{
            lifecycleScope.launch(Dispatchers.Main) {
                displayLoading()
                delay(1000L)
                initData()
            }
        }

        // Back sends the whole task to the background rather than finishing this activity.
        onBackPressedDispatcher.addCallback(object :OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })
    }

    private fun init() {

    }

    private fun launchMP() {
        UniSdk.closeUniMP()//加载小程序前先关闭程序

        // The url and version code for this app id come from Config.uniConfig and are handed to
        // the launch manager below.
        val uniMPVersion = Config.uniConfig.getUniMPVersion("__UNI__B70023A")

        val mgr = MPLaunchMgr(this)
            .bindActivity(true)
            .setSplashView(UniLoadingView::class.java)
            .onStart {
                displayLoading()
            }
        mgr.setUrlOrAppId(uniMPVersion.url)
        mgr.setVersionCode(uniMPVersion.code)
        // Host version name and code are passed to the mini-program as launch parameters.
        mgr.setParameter("hostVersionName", "1.1.0")
        mgr.setParameter("hostVersionCode", 7)
        mgr.onFinish {
                hideLoading()
                //发送umToken给小程序
                viewModel.launchIO {
                    // Waits two seconds after the launch finishes before sending the event to the
                    // same app id.
                    delay(2000L)
                    JSONObject().run {
                        // Falls back to an empty string when no token is stored, so the event is
                        // still sent.
                        put("umeng_token", StoreUtil.getValue(StorageKey.KEY_UM_TOKEN, "") as String)
                        UniSdk.getUniMP("__UNI__B70023A")
                            .sendUniMPEvent("sendUMToken", this)
                    }
                }
            }
            .onError {
                // On a launch error the error view replaces the loading state, and the error is
                // also shown as a toast.
                showEmptyLayout()
                ToastUtils.show(it)
            }
            .launch()

    }

    override fun displayLoading() {
        super.displayLoading()

        // Hiding the empty layout here clears any earlier error when a reload starts.
        progressBar.visibility = View.VISIBLE
        emptyLayout.visibility = View.GONE
    }

    override fun hideLoading() {
        super.hideLoading()

        //关闭加载框
        lifecycleScope.launch(Dispatchers.Main) {
            // The progress bar stays visible for 1.5 seconds after hideLoading is called. The
            // empty layout keeps whatever visibility it already had.
            delay(1500)
            progressBar.visibility = View.GONE
            emptyLayout.visibility = if(emptyLayout.isVisible) View.VISIBLE else View.GONE
            dismissLoading()
        }
    }

    override fun showEmptyLayout(msg: String?) {
        super.showEmptyLayout(msg)
        progressBar.visibility = View.GONE
        emptyLayout.visibility = View.VISIBLE
        // A null message falls back to the fixed default text.
        tvErrMsg.text = msg ?: "资源加载失败"
    }

}
