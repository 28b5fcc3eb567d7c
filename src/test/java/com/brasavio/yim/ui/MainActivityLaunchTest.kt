/*
 * Tests MainActivity's launch. It fetches common/config and downloads the wgt only when the
 * installed version code is lower. It then opens DCUniMPActivity and later sends the stored push
 * token. A failed request shows the empty layout, whose reload button retries after a delay. The
 * DataStore, Config.host and BackendStub.shared are shared process-wide, so the hooks restore them
 * and destroy every started activity.
 */
package com.brasavio.yim.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.brasavio.stub.BackendStub
import com.brasavio.yim.R
import com.fennoza.library.mp.UniSdk
import com.fennoza.library.store.common.StoreUtil
import com.fennoza.library.utils.DataStoreUtils
import com.fennoza.merchant.model.constant.Config
import com.fennoza.merchant.model.constant.getUniMPVersion
import io.dcloud.feature.sdk.DCUniMPActivity
import io.dcloud.feature.sdk.Interface.IUniMP
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {

    private val appId = "__UNI__B70023A"
    private val backend = BackendStub.shared
    private val host = Config.host
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private var mpIntent: Intent? = null

    /** A fresh install: no Umeng token stored (the store is one per process). */
    @Before
    @After
    fun forgetToken() = runBlocking<Unit> {
        // DataStoreUtils keeps its store in a private static field. Reflection reaches it so the
        // token can be removed outright rather than overwritten.
        @Suppress("UNCHECKED_CAST")
        val store = DataStoreUtils::class.java.getDeclaredField("dataStore").apply { isAccessible = true }
            .get(null) as DataStore<Preferences>
        store.edit { it.remove(stringPreferencesKey("umToken")) }
    }

    @After
    fun reset() {
        backend.failWith = null
        Config.host = host
        started.forEach { it.pause().stop().destroy() } // cancels the pending token events
    }

    private fun startMain(): MainActivity {
        backend.requests.clear()
        return Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // This uses real time, not looper time, because network work runs on other threads. The
        // loop alternates idling the main looper with short sleeps for up to 10 s, then asserts
        // with the given message.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(20)
        }
        assertTrue(what, done())
    }

    private fun MainActivity.shows(id: Int) = requireViewById<View>(id).isShown

    /** Waits for MainActivity to open the mini program; answers the handle kept in UniSdk. */
    private fun opened(main: MainActivity): IUniMP {
        // peekNextStartedActivity leaves the intent in place, and nextStartedActivity then
        // consumes it. A later call to opened therefore waits for a new start.
        waitFor("mini program opened") { shadowOf(main).peekNextStartedActivity() != null }
        mpIntent = shadowOf(main).nextStartedActivity
        assertEquals(DCUniMPActivity::class.java.name, mpIntent?.component?.className)
        return UniSdk.getUniMP(appId)
    }

    private fun tokenSent(mp: IUniMP): String {
        waitFor("sendUMToken received") { mp.receivedEvents.isNotEmpty() }
        // single() fails if more than one event has arrived, so the token must be sent exactly
        // once.
        val (event, data) = mp.receivedEvents.single()
        assertEquals("sendUMToken", event)
        return (data as JSONObject).getString("umeng_token")
    }

    @Test
    fun launchFetchesConfigDownloadsReleasesOpensWithSplashThenSendsToken() {
        StoreUtil.putValue("umToken", "tok-7")
        val main = startMain()
        assertTrue(main.shows(R.id.progress_bar))

        val mp = opened(main)
        // A first install requests the config and then the wgt named after the app id, in that
        // order.
        assertEquals(listOf("common/config", "$appId.wgt"), backend.requests.toList())
        assertEquals(100, Config.uniConfig.getUniMPVersion(appId).code)
        assertEquals("1.0.0" to 100, UniSdk.getMpVersion(appId))
        assertEquals("1.1.0", mp.arguments.get("hostVersionName"))
        assertEquals(7, mp.arguments.get("hostVersionCode"))
        // the mini program's page opens with UniLoadingView as its splash (it clears isFirstLoad)
        Robolectric.buildActivity(DCUniMPActivity::class.java, mpIntent).setup()
        assertFalse(main.getSharedPreferences("uniCacheName", Context.MODE_PRIVATE).getBoolean("isFirstLoad", true))

        assertTrue(main.shows(R.id.progress_bar))
        looper.idleFor(Duration.ofMillis(1500))
        assertFalse(main.shows(R.id.progress_bar))
        assertTrue(mp.receivedEvents.isEmpty()) // the token follows 2 s after the finish
        // tokenSent keeps idling the looper, which lets the delayed event through and returns the
        // stored value tok-7.
        assertEquals("tok-7", tokenSent(mp))
    }

    @Test
    fun failureShowsEmptyLayoutReloadAsksAgainAfterASecondAndLaunches() {
        // With failWith set to 500 the config request fails, and MainActivity shows the empty
        // layout with its error text.
        backend.failWith = 500
        val main = startMain()
        val message = main.requireViewById<TextView>(R.id.tv_error)
        waitFor("empty layout") { main.shows(R.id.ll_empty_layout) }
        assertFalse(main.shows(R.id.progress_bar))
        assertEquals("资源加载失败", message.text.toString())

        // a config without the mini program's url: the launch error
        val dir = Files.createTempDirectory("backend").toFile()
        File(dir, "config").mkdirs()
        File(dir, "config/app_uni_wechaty.json").writeText("""{"mp_list": []}""")
        val noUrl = BackendStub(dir).start()
        Config.host = noUrl.url
        backend.failWith = null
        main.requireViewById<View>(R.id.btn_reload).performClick()
        // The reload is delayed. At 900 ms the progress bar is back but the new host has received
        // nothing. After another 200 ms, 1100 ms in total, the config request goes out.
        looper.idleFor(Duration.ofMillis(900))
        assertTrue(main.shows(R.id.progress_bar))
        assertFalse(main.shows(R.id.ll_empty_layout))
        assertTrue(noUrl.requests.isEmpty())
        looper.idleFor(Duration.ofMillis(200))
        waitFor("launch error") { main.shows(R.id.ll_empty_layout) }
        noUrl.stop()
        // Only the config was requested: with no url the wgt download is never attempted and no
        // activity starts.
        assertEquals(listOf("common/config"), noUrl.requests.toList())
        assertTrue(ShadowToast.showedToast("appId and url cannot be empty"))
        assertEquals("资源加载失败", message.text.toString())
        assertNull(shadowOf(main).peekNextStartedActivity())

        Config.host = host
        main.requireViewById<View>(R.id.btn_reload).performClick()
        looper.idleFor(Duration.ofMillis(1100))
        // Back on the shared backend the launch succeeds. The token is empty because forgetToken
        // removed it and this test stored none.
        assertEquals("", tokenSent(opened(main)))

        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
    }

    @Test
    fun installedCurrentOpensWithoutDownloadHigherCodeDownloadsAgain() {
        opened(startMain())
        // The manifest of the installed copy, under the app base path, holds the version code that
        // decides whether a download is needed.
        val manifest = File(UniSdk.getInstance().getAppBasePath(RuntimeEnvironment.getApplication()), "$appId/www/manifest.json")
        assertTrue(manifest.isFile)

        opened(startMain())
        assertEquals(listOf("common/config"), backend.requests.toList())

        // Rewriting the quoted code 100 to 99 makes the installed copy older than the config's
        // 100. The next launch therefore downloads again and restores 100.
        manifest.writeText(manifest.readText().replace("\"100\"", "\"99\""))
        assertEquals(99, UniSdk.getMpVersion(appId)?.second)
        opened(startMain())
        assertEquals(listOf("common/config", "$appId.wgt"), backend.requests.toList())
        assertEquals(100, UniSdk.getMpVersion(appId)?.second)
    }
}
