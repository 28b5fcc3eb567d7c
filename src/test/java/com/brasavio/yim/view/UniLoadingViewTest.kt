/*
 * MpRun launches MainActivity until it starts DCUniMPActivity for an installed mini program, and
 * UniEventHelperMpTest shares it. The tests cover UniLoadingView, the mini program's splash. A
 * page that renders blank white is closed after about 3 s and reported on MainActivity's empty
 * layout. A page with content stays open, and destroying it finishes MainActivity and stops the
 * splash from answering foreground queries. NATIVE graphics mode makes Robolectric draw real
 * pixels.
 */
package com.brasavio.yim.view

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.brasavio.stub.BackendStub
import com.brasavio.yim.R
import com.brasavio.yim.model.event.UniReqIsUniForegroundEvent
import com.brasavio.yim.model.event.UniResultIsUniForegroundEvent
import com.brasavio.yim.ui.MainActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.LiveEventBusCore
import com.jeremyliao.liveeventbus.utils.AppUtils
import io.dcloud.feature.sdk.DCUniMPActivity
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The mini program as the app opens it, for this file and UniEventHelperMpTest. */
internal object MpRun {
    val app get() = RuntimeEnvironment.getApplication()
    val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * The backend stand-in (a sandbox of another graphics mode in this JVM may already serve its port
     * with its own copy of the class), and LiveEventBus bound to this test's Application: the library keeps the
     * first Application of the JVM and registers its IPC receiver once, in statics that outlive
     * Robolectric's per-test Application.
     */
    fun prepare() {
        BackendStub.shared
        val core = LiveEventBusCore.get()
        // Already bound to this Application, so there is nothing to reset.
        if (AppUtils.getApp() === app) return
        // Clearing the cached Application and the receiver flag lets setContext rebind the library
        // and register its receiver again.
        AppUtils::class.java.getDeclaredField("sApplication").apply { isAccessible = true }.set(null, null)
        core.javaClass.getDeclaredField("isRegisterReceiver").apply { isAccessible = true }.setBoolean(core, false)
        LiveEventBus.config().setContext(app)
    }

    /** Installs the mini program at the config's version (no download), with the given page. */
    fun install(manifest: String) {
        val www = File(DCUniMPSDK.getInstance().getAppBasePath(app), "__UNI__B70023A/www").apply { mkdirs() }
        // Version name 1.0.0 and code 100 match what the config offers, so launch opens without a
        // download. The caller's fields are added inside the same JSON object.
        File(www, "manifest.json").writeText("""{"version":{"name":"1.0.0","code":"100"},$manifest}""")
    }

    /** MainActivity as the launcher opens it, and the mini program's activity it starts. */
    fun launch(): Pair<ActivityController<MainActivity>, ActivityController<DCUniMPActivity>> {
        // setup() drives MainActivity to resumed, which starts its launch.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        var started: Intent? = null
        // Waits up to 10 s of real time, idling the looper, for a start of DCUniMPActivity. Other
        // started intents are consumed and skipped.
        val deadline = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < deadline) {
            looper.idle()
            started = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DCUniMPActivity::class.java.name }
            if (started == null) Thread.sleep(20)
        }
        assertNotNull("mini program not opened", started)
        // The mini program activity is built from the captured intent, so it sees the same extras.
        return main to Robolectric.buildActivity(DCUniMPActivity::class.java, started).setup()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UniLoadingViewTest {

    @Before
    fun setUp() = MpRun.prepare()

    /**
     * Checks the layout's own visibility flag rather than isShown.
     */
    private fun emptyShown(main: MainActivity) = main.findViewById<View>(R.id.ll_empty_layout)!!.visibility == View.VISIBLE

    @Test
    fun emptyWhitePageIsReportedAndClosed() {
        // An empty name and a white background give a page with nothing drawn.
        MpRun.install(""""name":"","background":"#FFFFFF"""")
        val (main, mp) = MpRun.launch()
        assertFalse(MpRun.app.getSharedPreferences("uniCacheName", Context.MODE_PRIVATE).getBoolean("isFirstLoad", true))

        // At 2900 ms the page is still open; by 3100 ms the check has closed it.
        MpRun.looper.idleFor(Duration.ofMillis(2900))
        assertFalse(mp.get().isFinishing)
        MpRun.looper.idleFor(Duration.ofMillis(200))
        assertTrue(mp.get().isFinishing)
        assertTrue(emptyShown(main.get()))
        assertEquals("资源加载失败", main.get().findViewById<TextView>(R.id.tv_error)!!.text)

        // after a white screen, the page's end does not close MainActivity
        mp.pause().stop().destroy()
        MpRun.looper.idle()
        assertFalse(main.get().isFinishing)
    }

    @Test
    fun pageWithContentIsNotWhiteAndItsEndClosesMain() {
        MpRun.install(""""name":"YIM"""")
        val (main, mp) = MpRun.launch()

        // 3.5 s is past the point where a white page would have been closed.
        MpRun.looper.idleFor(Duration.ofMillis(3500))
        assertFalse(mp.get().isFinishing)
        assertFalse(emptyShown(main.get()))

        mp.pause().stop().destroy()
        MpRun.looper.idle()
        // Destroying a page with content finishes MainActivity.
        assertTrue(main.get().isFinishing)

        // a closed splash no longer answers
        val answers = mutableListOf<Int>()
        val observer = Observer<UniResultIsUniForegroundEvent> { answers += it.number }
        LiveEventBus.get(UniResultIsUniForegroundEvent::class.java).observeForever(observer)
        LiveEventBus.get(UniReqIsUniForegroundEvent::class.java).postAcrossProcess(UniReqIsUniForegroundEvent(9))
        MpRun.looper.idle()
        LiveEventBus.get(UniResultIsUniForegroundEvent::class.java).removeObserver(observer)
        // Request 9 gets no answer, since no splash answers once destroyed.
        assertEquals(emptyList<Int>(), answers)
    }
}
