/*
 * The host run of the start command (README: `mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false`),
 * not a test: Robolectric is the Android host here. It starts the backend stand-in, runs the app from its
 * launcher intent to MainActivity and its mini program, prints what MainActivity shows and saves the
 * screens to target/screen-main.png and target/screen-mp.png.
 */
package com.brasavio.stub

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brasavio.yim.R
import com.fennoza.library.mp.UniSdk
import io.dcloud.feature.sdk.DCUniMPActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        println("backend stand-in: ${BackendStub.shared.url}")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(launcher)
        looper.idleFor(Duration.ofMillis(500))
        val main = start(shadowOf(splash).nextStartedActivity)
        val loading = main.requireViewById<View>(R.id.progress_bar)
        val empty = main.requireViewById<View>(R.id.ll_empty_layout)
        println("MainActivity: loading ${loading.isShown}")

        // the config request and the wgt download run on IO threads
        var opened: Intent? = null
        waitFor { opened = shadowOf(main).nextStartedActivity; opened != null || empty.isShown }
        looper.idleFor(Duration.ofMillis(1500))
        println("MainActivity: loading ${loading.isShown}, empty layout ${empty.isShown}" +
            if (empty.isShown) " \"${main.requireViewById<TextView>(R.id.tv_error).text}\"" else "")
        save(main, "screen-main.png")
        val intent = opened ?: return println("mini program: not opened")

        val mp = start(intent)
        val uniMP = UniSdk.getUniMP(intent.getStringExtra(DCUniMPActivity.EXTRA_APPID))
        println("mini program: ${uniMP.appid} opened in ${mp.javaClass.simpleName}, arguments ${uniMP.arguments}")
        waitFor { uniMP.receivedEvents.isNotEmpty() }
        uniMP.receivedEvents.forEach { (event, data) -> println("mini program received: $event $data") }
        save(mp, "screen-mp.png")
    }

    private fun start(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
    ).setup().get()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(20)
        }
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name (${view.width}x${view.height})")
    }
}
