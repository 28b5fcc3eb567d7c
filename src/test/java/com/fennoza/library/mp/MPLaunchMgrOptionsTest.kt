/*
 * Launches a uni mini-program from a Robolectric FragmentActivity through MPLaunchMgr's builder,
 * using a wgt package served by BackendStub, a bare app id, or a MockWebServer body that is not a
 * zip. Opening completes on posted main-thread work, so awaitOpened polls UniSdk.uniMPCaches while
 * idling the main looper, with a 10 s limit. The mini-program is closed after each test so that no
 * open app carries over to the next one.
 */
package com.fennoza.library.mp

import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.brasavio.stub.BackendStub
import com.fennoza.library.mp.util.getUniAppId
import com.fennoza.library.mp.util.startMPActivity
import io.dcloud.feature.sdk.DCUniMPActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MPLaunchMgrOptionsTest {
    private val appId = "__UNI__B70023A"
    /**
     * The backend stub serves the package at its base URL plus "<appId>.wgt".
     */
    private val wgt get() = BackendStub.shared.url + "$appId.wgt"
    private val host by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val errors = mutableListOf<String>()

    /**
     * Closes every open mini-program so the cache starts empty in the next test.
     */
    @After
    fun close() = UniSdk.closeUniMP()

    /**
     * Release and launch report back through main-looper posts, so the loop must idle that looper;
     * on timeout the message includes any errors collected so far.
     */
    private fun awaitOpened() {
        val end = System.currentTimeMillis() + 10_000
        while (UniSdk.uniMPCaches[appId] == null) {
            check(System.currentTimeMillis() < end) { "not opened: $errors" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun launchQuickOpensWithPathParametersNoSplashAndStartsInItsTask() {
        // The app id is taken from the wgt file name, and a name without one yields an empty
        // string.
        assertEquals(appId to "", wgt.getUniAppId() to "a.b/c".getUniAppId())
        var finished = 0
        // The path and JSON parameter set on the builder arrive as the mini-program's path and
        // arguments; onFinish is expected to run exactly once.
        MPLaunchMgr(host).setUrlOrAppId(wgt).setPath("pages/me/index").setParameter("""{"from":"host"}""")
            .enableSplashView(false).onError { errors += it }.onFinish { finished++ }.launchQuick()
        awaitOpened()
        val mp = UniSdk.getUniMP(appId)
        assertEquals(listOf("pages/me/index", "host", "[]", "1"), listOf(mp.path, mp.arguments.getString("from"), "$errors", "$finished"))

        val page = Robolectric.buildActivity(DCUniMPActivity::class.java, shadowOf(host).nextStartedActivity).create().get()
        // With the splash disabled, the page's root holds a single child.
        assertEquals(1, (page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).childCount)
        // Starts the host activity class from the mini-program page, and the block's extras go
        // onto that intent.
        host.startMPActivity<FragmentActivity>(appId) { putExtra("k", "v") }
        val started = shadowOf(page).nextStartedActivity
        assertEquals(FragmentActivity::class.java.name to "v", started.component?.className to started.getStringExtra("k"))
    }

    @Test
    fun ioThreadLaunchThenQuickOpenByAppIdWithoutDownload() {
        MPLaunchMgr(host).setUrlOrAppId(appId).onError { errors += it }.launchQuick()
        // A bare app id whose resources were never released fails at once with this error, without
        // any download.
        assertEquals(listOf("uni资源缺失，manifest.json文件不存在，启动失败"), errors)
        errors.clear()
        // Downloads and releases the wgt on the IO thread.
        MPLaunchMgr(host).setUrlOrAppId(wgt).inIOThreadLaunch(true).onError { errors += it }.launch()
        awaitOpened()
        UniSdk.closeUniMP(appId)
        // Counts backend requests so the reopen below can be shown to download nothing.
        val asked = BackendStub.shared.requests.size
        MPLaunchMgr(host).setUrlOrAppId(appId).onError { errors += it }.launchQuick()
        // Once the package has been released, launching by app id alone opens it from local
        // resources.
        assertTrue(UniSdk.getUniMP(appId).isRuning)
        assertEquals(asked, BackendStub.shared.requests.size)
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun aWgtThatFailsToReleaseEndsWithErrorAndFinish() {
        // The body is not a zip, so the package downloads but fails to release.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("not a zip")) }
        var finished = 0
        MPLaunchMgr(host).setUrlOrAppId(server.url("/__UNI__BAD.wgt").toString())
            .onError { errors += it }.onFinish { finished++ }.launch()
        val end = System.currentTimeMillis() + 10_000
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        server.shutdown()
        // A failed release reports one error and still runs onFinish once.
        assertEquals(1 to 1, errors.size to finished)
    }
}
