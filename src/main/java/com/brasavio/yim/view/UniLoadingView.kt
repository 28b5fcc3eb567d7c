/*
 * Serves as the mini-program splash view, and also watches launch results and answers
 * cross-process foreground queries over LiveEventBus. Construction subscribes two observers.
 * getSplashView inflates the layout and ties this object to the host FragmentActivity's lifecycle,
 * so onDestroy can unsubscribe them. It then either clears a first-load flag or restarts the app.
 * Three seconds after the splash closes, a check draws the window into a bitmap and samples 240
 * grid points. It posts the verdict across processes and finishes the activity when every point is
 * white.
 */
package com.brasavio.yim.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Process
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.brasavio.yim.R
import com.brasavio.yim.model.constant.StorageKey
import com.brasavio.yim.model.event.UniMPLaunchEvent
import com.brasavio.yim.model.event.UniMPStateEvent
import com.brasavio.yim.model.event.UniReqIsUniForegroundEvent
import com.brasavio.yim.model.event.UniResultIsUniForegroundEvent
import com.fennoza.library.net.mainHandler
import com.fennoza.library.utils.ContextUtils
import com.fennoza.library.net.utils.LogUtils
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import kotlin.system.exitProcess

class UniLoadingView : IDCUniMPAppSplashView, DefaultLifecycleObserver {
    /**
     * Context from the latest getSplashView call; it stays null until that call, so the observers
     * and the white-screen check find no activity before then.
     */
    private var context: Context? = null
    private var view: View? = null
    /**
     * Set by checkWhiteScreen. When true, onDestroy skips its own state event, because the
     * white-screen verdict was already posted.
     */
    private var isWhiteScreen: Boolean = false
    /**
     * Registered for the life of this splash and removed in onDestroy, so a splash that is gone no
     * longer receives events.
     */
    private val launchObserver = object : Observer<UniMPLaunchEvent> {
        // A failed launch finishes the host activity; a successful one is only logged.
        override fun onChanged(event: UniMPLaunchEvent) {
            LogUtils.d("UniMPLaunchEvent:  ${event.isSuccess}")
            if (!event.isSuccess){
                ContextUtils.getActivity(context)?.finish()
            }
        }
    }
    private val foregroundObserver = object : Observer<UniReqIsUniForegroundEvent> {
        override fun onChanged(event: UniReqIsUniForegroundEvent) {
            // The reply carries the app's current foreground state together with the request's
            // number, which ties each reply to its request.
            LiveEventBus.get(UniResultIsUniForegroundEvent::class.java).postAcrossProcess(
                UniResultIsUniForegroundEvent(
                    ContextUtils.isAppForeground(),
                    event.number
                )
            )
        }
    }

    /**
     * observeForever ties neither observer to a lifecycle, so onDestroy is the only place that
     * removes them. That happens only if getSplashView attached this object to a FragmentActivity.
     */
    init {
        LiveEventBus.get(UniMPLaunchEvent::class.java).observeForever(launchObserver)
        LiveEventBus.get(UniReqIsUniForegroundEvent::class.java).observeForever(foregroundObserver)
    }

    override fun getSplashView(
        cxt: Context,
        appid: String?,
        name: String?,
        path: String?
    ): View {
        context = cxt
        val activity = ContextUtils.getActivity(context)
        view = LayoutInflater.from(cxt).inflate(R.layout.layout_mp_loading, null, false)
        // With any host that is not a FragmentActivity, onDestroy never runs for this object, and
        // the bus observers stay registered.
        if (activity != null && activity is FragmentActivity){
            activity.lifecycle.addObserver(this)
        }
        try {
            val sp = context!!.getSharedPreferences(StorageKey.KEY_UNI_CACHE_NAME, Context.MODE_MULTI_PROCESS);
            // The flag defaults to false, so if it was never written the app restarts. Example:
            // the flag reads true, so it is set to false and the view is returned; a later call
            // reads false and restarts.
            val isFirstLoad = sp.getBoolean(StorageKey.KEY_IS_FIRST_LOAD, false);
            if(isFirstLoad){
                //第一次启动，则关闭这个标识
                sp.edit().putBoolean(StorageKey.KEY_IS_FIRST_LOAD, false).apply();
            }
            else{
                //重启整个app
                restartApplication(context!!);
            }
        } catch (e:Exception) {
            // A failure while reading or writing the flag is only printed, and the inflated view
            // is still returned.
            e.printStackTrace();
        }
        return view!!
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!isWhiteScreen){
            // Reports a normal close of the mini program only when no white screen was detected;
            // then both bus observers are removed.
            LiveEventBus.get(UniMPStateEvent::class.java).postAcrossProcess(UniMPStateEvent(false,true))
        }
        LiveEventBus.get(UniMPLaunchEvent::class.java).removeObserver(launchObserver)
        LiveEventBus.get(UniReqIsUniForegroundEvent::class.java).removeObserver(foregroundObserver)
        super.onDestroy(owner)
    }

    //重启整个app
    private fun restartApplication(context: Context){
        // If the package has a launch intent, its activity starts in a fresh task first; the
        // process is killed in either case.
        val intent: Intent? = context.packageManager
            .getLaunchIntentForPackage(context.packageName);
        if (intent != null) {
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        or Intent.FLAG_ACTIVITY_NEW_TASK
            );
            context.startActivity(intent);
        }
        Process.killProcess(Process.myPid());
        // Reached only if killProcess has not already ended the process.
        exitProcess(0)
    }

    override fun onCloseSplash(parent: ViewGroup?) {
        view?.let {
            parent?.removeView(it)
        }
        // The white-screen check runs 3000 ms later on the main handler, after the page has had
        // that long to draw.
        mainHandler.postDelayed({ checkWhiteScreen() },3000)
    }


    private fun checkWhiteScreen() {

        // If the saved context no longer resolves to an activity, the check ends with no state
        // event.
        val activity = ContextUtils.getActivity(context) ?: return

        val decorView: View? = activity.window?.decorView

        LogUtils.d("checkWhiteScreen: ${activity::class.simpleName}")

        // 进行白屏检查
        if (decorView != null) {
            // A null bitmap means the view had no size even after measuring, so no verdict is
            // posted.
            val bitmap = saveViewAsBitmap(decorView) ?: return

            val width = bitmap.width
            val height = bitmap.height

            val pixelList = mutableListOf<Pair<Int, Int>>()
            // 按网格取样本点
            each@for (i in 1..24) {
                for (j in 1..10) {
                    pixelList.add((width * (j.toDouble() / 11)).toInt() to (height * (i.toDouble() / 25)).toInt())
                }
                if (i == 24) break@each
            }

            var whiteCount = 0
            for ((x, y) in pixelList) {
                if (isPixelWhite(bitmap, x, y)) {
                    whiteCount++
                }
            }

            LogUtils.d("White screen check: $whiteCount/${pixelList.size} points are white")

            // size*1.0 truncated is just size, so the screen counts as white only if all 240
            // samples are white; a single non-white pixel gives false.
            val isWhiteScreen = whiteCount >= (pixelList.size * 1.0).toInt()

            // The verdict is posted whether true or false; the field stored next is what lets
            // onDestroy skip its own event.
            LiveEventBus.get(UniMPStateEvent::class.java).postAcrossProcess(UniMPStateEvent(isWhiteScreen))

            this.isWhiteScreen = isWhiteScreen

            if (isWhiteScreen) {
                LogUtils.e("White screen detected, finishing activity")
                activity.finish()
            }

            // Recycled once sampling is done; nothing reads this bitmap afterwards.
            bitmap.recycle()
        }


    }

    // 检查某个点是否是白色
    private fun isPixelWhite(bitmap: Bitmap, x: Int, y: Int): Boolean {
        // Coordinates outside the bitmap count as non-white, so under the all-white rule they rule
        // out a white verdict.
        if (x < 0 || x >= bitmap.width || y < 0 || y >= bitmap.height) return false
        val color = bitmap.getPixel(x, y)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)

        // Every channel must be at least 253: (254,255,253) counts as white, but (252,255,255)
        // does not.
        val isWhite = red >= 253 && green >= 253 && blue >= 253
        if (!isWhite) {
            LogUtils.d("Non-white pixel at ($x, $y) -> R:$red G:$green B:$blue")
        }
        return isWhite
    }

    // 将 View 转为 Bitmap
    private fun saveViewAsBitmap(view: View): Bitmap? {
        var width = view.width
        var height = view.height

        // A size of zero means the view has not been laid out yet. Measuring with UNSPECIFIED then
        // lets it report its own preferred size.
        if (width <= 0 || height <= 0) {
            LogUtils.d("size is unknown, maybe wrap_content, will measure")
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(spec, spec)
            width = view.measuredWidth
            height = view.measuredHeight
        }

        LogUtils.d("view size is w $width h $height")

        return if (width > 0 && height > 0) {
            // RGB_565 drops alpha and uses 2 bytes per pixel, so a 1080×2400 view needs about 5.2
            // MB.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            // A view that already has positive right and bottom is laid out again at its current
            // bounds; otherwise it is placed at the origin with the measured size before drawing.
            if (view.right > 0 && view.bottom > 0) {
                view.layout(view.left, view.top, view.right, view.bottom)
                view.draw(canvas)
            } else {
                view.layout(0, 0, width, height)
                view.draw(canvas)
            }
            bitmap
        } else {
            LogUtils.d("invalid size, do nothing, return null")
            null
        }
    }
}
