/*
 * Tests the events between the app and the mini program that are not about audio, run through
 * MpRun. They cover the is-foreground query over LiveEventBus, badge events, opening a payment
 * page, clearing the cache and an unsupported event. Badges are observed as broadcasts of
 * ShortcutBadger's action.
 */
package com.brasavio.yim.utils

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import androidx.lifecycle.Observer
import com.brasavio.yim.model.event.UniReqIsUniForegroundEvent
import com.brasavio.yim.model.event.UniResultIsUniForegroundEvent
import com.brasavio.yim.ui.PayWebView
import com.brasavio.yim.view.MpRun
import com.jeremyliao.liveeventbus.LiveEventBus
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.DCUniMPJSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UniEventHelperMpTest {

    private val app get() = MpRun.app

    @Before
    fun setUp() {
        // Rebinds LiveEventBus to this test's Application before anything observes it.
        MpRun.prepare()
        // a launcher receiver that resolves ShortcutBadger's badge broadcast
        val launcher = ComponentName(app.packageName, "test.BadgeReceiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForReceiver(launcher, IntentFilter(BADGE))
    }

    /**
     * Every badge count sent so far, or -1 when an intent lacks the extra.
     */
    private fun badges() = shadowOf(app).broadcastIntents.filter { it.action == BADGE }.map { it.getIntExtra("badge_count", -1) }

    /**
     * Delivers the event as the mini program would. It then idles the looper so the handler's
     * main-thread work has run before the assertions.
     */
    private fun send(event: String, data: Any?) = DCUniMPJSCallback().also {
        assertTrue(DCUniMPSDK.getInstance().onUniMPEventReceive("__UNI__B70023A", event, data, it))
        MpRun.looper.idle()
    }

    /**
     * Makes ActivityManager report this process as foreground or cached, which decides the answer
     * to the foreground query.
     */
    private fun inFront(front: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null).apply {
            importance = if (front) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }))

    @Test
    fun foregroundQueryIsAnsweredAndSetsTheBadgeOnlyInTheBack() {
        MpRun.install(""""name":"YIM"""")
        MpRun.launch()
        // The launch itself sets the badge to 0.
        assertEquals(listOf(0), badges())

        val answers = mutableListOf<Pair<Boolean, Int>>()
        val observer = Observer<UniResultIsUniForegroundEvent> { answers += it.foreground to it.number }
        LiveEventBus.get(UniResultIsUniForegroundEvent::class.java).observeForever(observer)
        inFront(true)
        // postAcrossProcess goes through the IPC receiver that MpRun.prepare registered again for
        // this Application.
        LiveEventBus.get(UniReqIsUniForegroundEvent::class.java).postAcrossProcess(UniReqIsUniForegroundEvent(5))
        MpRun.looper.idle()
        inFront(false)
        LiveEventBus.get(UniReqIsUniForegroundEvent::class.java).postAcrossProcess(UniReqIsUniForegroundEvent(7))
        MpRun.looper.idle()
        LiveEventBus.get(UniResultIsUniForegroundEvent::class.java).removeObserver(observer)

        // earlier tests' splashes keep answering too (observeForever), so only the kinds are compared
        assertEquals(setOf(true to 5, false to 7), answers.toSet())
        // Only the background query, 7, set a badge; the foreground one, 5, did not.
        assertEquals(setOf(0, 7), badges().toSet())
    }

    @Test
    fun setBadgeEventSetsTheBadge() {
        send("setBadge", JSONObject("""{"badge": 4}"""))
        // The badge field of the event data becomes the broadcast count.
        assertEquals(listOf(4), badges())
    }

    @Test
    fun payOpensPayWebViewInTheMiniProgramsTask() {
        MpRun.install(""""name":"YIM"""")
        val mp = MpRun.launch().second.get()
        val url = "https://pay.example.com/order?id=42"
        send("mp_alipay", url)

        val intent = shadowOf(mp).nextStartedActivity
        assertEquals(PayWebView::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("pay_url"))
        // The pay page starts without FLAG_ACTIVITY_NEW_TASK, so it joins the task of the mini
        // program activity.
        assertEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val page = Robolectric.buildActivity(PayWebView::class.java, intent).setup().get()
        // The page's content view is the WebView, which must have loaded the given url.
        assertEquals(url, shadowOf(page.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun clearCacheRemovesCachedFilesAndUnknownEventIsOnlyLogged() {
        MpRun.install(""""name":"YIM"""")
        val dir = File(DCUniMPSDK.getInstance().getAppBasePath(app), "__UNI__B70023A")
        val cached = File(dir, "doc/cache.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        send("mp_clear_cache", null)
        // Cached files under the app's folder are removed, while www/manifest.json, the installed
        // program, stays.
        assertFalse(cached.exists())
        assertTrue(File(dir, "www/manifest.json").exists())

        val callback = send("mp_unknown", JSONObject())
        // An unsupported event gets no answer, only a log line, and starts nothing.
        assertTrue(callback.answers.isEmpty())
        assertTrue(ShadowLog.getLogs().any { it.msg == "不支持事件: mp_unknown" })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private companion object {
        const val BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"
    }
}
