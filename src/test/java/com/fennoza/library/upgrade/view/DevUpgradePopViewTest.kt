/*
 * Tests DevUpgradePopView, a draggable button whose popup fetches the latest development build's
 * notes and download link over HTTP. setUp swaps OkHttpUtils' shared client for one that rewrites
 * every URL to the MockWebServer, so queued responses answer the popup's requests in order. A body
 * that is not JSON, lacks a data field or lacks the notes is shown whole as a toast. The download
 * action fetches again while no link is known and opens the browser once it arrives. The password
 * action copies to the clipboard and toasts.
 */
package com.fennoza.library.upgrade.view

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fennoza.library.upgrade.R
import com.fennoza.library.utils.ContextUtils
import com.fennoza.library.utils.ToastUtils
import com.fennoza.library.views.DragView
import com.hzw.okhttputils.OkHttpUtils
import com.lxj.xpopup.XPopup
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DevUpgradePopViewTest {
    private val server = MockWebServer()
    private lateinit var act: AppCompatActivity

    @Before
    fun setUp() {
        listOf(ContextUtils::class.java, ToastUtils::class.java).forEach {
            // Clearing the cached Application makes the utilities use this test's one.
            it.getDeclaredField("sApplication").apply { isAccessible = true }.set(null, null)
        }
        // Started before any request, since the interceptor reads its host name and port.
        server.start()
        // pgyer's host is answered by the local server: only scheme, host and port are changed.
        OkHttpUtils.okHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Restores a plain client so the interceptor bound to this test's server does not reach
        // other tests.
        OkHttpUtils.okHttpClient = OkHttpClient()
    }

    /**
     * Checks the condition before each idle and returns nothing, unlike a helper that hands back
     * the value found.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun tv(id: Int) = act.findViewById<TextView>(id)

    @Test
    fun buttonOpensThePopupThatFetchesNotesOpensTheLinkAndCopiesThePassword() {
        // JSON with a code and message but no data field; the popup shows this whole body as a
        // toast.
        val noData = """{"code":1001,"message":"bad key"}"""
        server.enqueue(MockResponse().setBody(noData))
        server.enqueue(MockResponse().setBody("""{"data":{"buildUpdateDescription":"修复登录","appURl":"https://www.pgyer.com/abc"}}"""))
        DevUpgradePopView.addView(act)
        // Advancing the main looper by 100 ms lets the button attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val decor = act.window.decorView as ViewGroup
        // Exactly one DragView must sit on the decor view after a single addView.
        val drag = (0 until decor.childCount).map(decor::getChildAt).filterIsInstance<DragView>().single()
        val text = drag.getChildAt(0) as TextView
        assertEquals("点击获取\n最新dev版本", text.text.toString())
        // A tap with a finger (down and up on its text) opens the popup.
        val at = IntArray(2).also(text::getLocationOnScreen)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Down and up go to the DragView itself at a point 5 px inside its text, with no move
            // between them, so the gesture reads as a tap.
            drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + 5f, at[1] + 5f, 0))
        }
        waitFor { ShadowToast.showedToast(noData) }
        // Path and query of the first request, which the host rewrite leaves unchanged.
        assertEquals("/apiv2/app/check?_api_key=YOUR_API_KEY&appKey=YOUR_APP_KEY", server.takeRequest().path)
        // No link yet: download fetches again and opens the browser once the link arrives.
        tv(R.id.tv_download).performClick()
        // Nothing starts at once: the link is only known after the second response.
        assertNull(shadowOf(act).nextStartedActivity)
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals("修复登录", tv(R.id.tv_content).text.toString())
        val browser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://www.pgyer.com/abc"), browser.data)
        tv(R.id.tv_password).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("YOUR_DOWNLOAD_PASSWORD", act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.showedToast("已复制"))
    }

    @Test
    fun aBodyThatIsNotJsonOrLacksTheNotesIsShownAsAToast() {
        listOf("<html>502</html>", """{"data":{"appURl":"https://www.pgyer.com/abc"}}""").forEach { body ->
            server.enqueue(MockResponse().setBody(body))
            // Shows the popup without the button; one body is not JSON, the other has a link but
            // no notes, and each must end as a toast of that exact body.
            XPopup.Builder(act).asCustom(DevUpgradePopView(act)).show()
            waitFor { ShadowToast.showedToast(body) }
        }
    }
}
