/*
 * Checks static helpers and Kotlin extensions under Robolectric by plain input and output. Covered
 * are device identity from Build, Secure settings and shadowed system services, and clipboard and
 * toast filtering. Then come JSON, URL, text, boolean, hash and Base64 helpers, and intent-extra
 * and ViewModel delegates. ActivityMgr's activity stack and the immersion builder's effect on the
 * window end it.
 */
package com.fennoza.library.utils

import android.Manifest.permission.*
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import android.view.View.*
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.fennoza.app.base.ext.*
import com.fennoza.library.context.ActivityMgr
import com.fennoza.library.utils.ext.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Defaults let JSON with missing fields be compared by equals, and let a null field show up in
     * serialised output.
     */
    data class P(val a: Int = 0, val b: String? = null)
    class VM : ViewModel()

    @Test
    fun deviceIdentity() = with(IdentUtils) {
        ShadowBuild.setManufacturer("samsung"); ShadowBuild.setModel("SM-G9")
        // The manufacturer is capitalised and put before the model; when the model already starts
        // with it, as "google Pixel" does, only the capitalised model is returned, so "Google" is
        // not repeated.
        assertEquals("Samsung SM-G9", getDeviceName(app))
        ShadowBuild.setManufacturer("Google"); ShadowBuild.setModel("google Pixel")
        assertEquals("Google Pixel", getDeviceName(app))
        val cr = app.contentResolver
        Secure.putString(cr, Secure.ANDROID_ID, "aid1")
        // getIMEI gives ANDROID_ID here.
        assertEquals("aid1", getIMEI(app))
        val id = getDeviceId(app)
        // Forty upper-case hex digits, stable across calls and changing when ANDROID_ID changes.
        assertTrue(id.matches(Regex("[0-9A-F]{40}")) && id == getDeviceId(app))
        Secure.putString(cr, Secure.ANDROID_ID, "aid2")
        assertNotEquals(id, getDeviceId(app))
        // READ_PHONE_STATE granted but the device-ID read throws (Android 10 on): the ID stays.
        val aid2 = getDeviceId(app)
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        assertEquals(aid2, getDeviceId(app))
        // With no permission the MAC is empty; BLUETOOTH reads the Secure bluetooth_address, and
        // with ACCESS_WIFI_STATE also granted the Wi-Fi connection's MAC is returned instead.
        assertEquals("", getMac(app))
        shadowOf(app).grantPermissions(BLUETOOTH)
        Secure.putString(cr, "bluetooth_address", "AA:BB")
        assertEquals("AA:BB", getMac(app))
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE)
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setMacAddress("02:1a:00:00:00:01") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        assertEquals("02:1a:00:00:00:01", getMac(app))
    }

    @Test
    fun clipboardAndToastRules() {
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        ClipboardUtils.copyTextToClipboard(app, "abc"); idle()
        // Copying empty text under another label leaves the earlier text in place, so the paste
        // still returns "abc".
        ClipboardUtils.copyTextToClipboard(app, "", "x"); idle()
        // Toasts are looked up by text: ToastUtils reuses one Toast, and the Umeng SDK may show its
        // own start-up notice from its thread at any time.
        assertEquals("abc" to true, ClipboardUtils.pasteClipboard(app) to ShadowToast.showedToast("复制成功"))
        val net = "网络不佳，请稍后再试"
        // Reports whether the message itself or the network notice was shown, or null if neither
        // was.
        val shown = { m: String -> ToastUtils.show(m); idle(); listOf(m, net).firstOrNull(ShadowToast::showedToast) }
        // Server error text and "User not found" are suppressed, connect and host failures become
        // the network notice, and other text shows as it is.
        assertEquals(listOf(null, null, net, net, "ok"), listOf("Resp error: 500", "User not found",
            "resp error: Failed to connect to /1.2.3.4", "Unable to resolve host x", "ok").map(shown))
    }

    @Test
    fun jsonAndTextRules() {
        // Nulls are serialised, so the default b appears as null.
        assertEquals("""{"a":1,"b":null}""", GsonUtils.toJson(P(1)))
        assertEquals(P(2, "x"), GsonUtils.toObj("""{"a":2,"b":"x"}""", P::class.java))
        assertNull(GsonUtils.toObjTry("{bad", P::class.java))
        assertEquals(listOf(P(1), P(2)), GsonUtils.toListTry("""[{"a":1},{"a":2}]""", Array<P>::class.java))
        // The scheme check ignores case, a bare www host counts, and other schemes do not.
        assertTrue(HttpUtils.isHttpUrl("HTTPS://a.com") && HttpUtils.isHttpUrl("www.a.com") && !HttpUtils.isHttpUrl("ftp://a"))
        val text = " see https://a.com/x?y=1 now "
        assertEquals("https://a.com/x?y=1", HttpUtils.matchUrl(text, false))
        // With the flag set the same sentence gives null, while a bare domain on its own is still
        // matched.
        assertNull(HttpUtils.matchUrl(text, true))
        assertEquals("baidu.com", HttpUtils.matchUrl("baidu.com", true))
        // Whitespace-only counts as empty, and extractNumberFromUrl returns the first run of
        // digits, 12 here.
        assertTrue(EmptyUtils.isEmpty(" \t") && !EmptyUtils.isEmpty(" a") && StringUtils.extractNumberFromUrl("a/12/b34") == "12")
        // Only lower-case "y" and "true", the number 1 and "1" are true; upper case, 2 and null
        // are false.
        assertTrue(listOf<Any?>("y", 1, "true", "1").all(BooleanUtils::toBoolean))
        assertFalse(listOf<Any?>("Y", "TRUE", 2, null).any(BooleanUtils::toBoolean))
        assertTrue(BooleanUtils.isGreaterThanZero("0.01") && !BooleanUtils.isGreaterThanZero("x"))
        // The anonymous subclass keeps ArrayList<String> as its generic superclass, which
        // getRealType reads.
        assertEquals(String::class.java, ReflexHelper.getRealType<Any>(object : ArrayList<String>() {}))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.str("abc"))
        // The file's digest equals the string digest of the same content.
        assertEquals(MD5Util.str("abc"), MD5Util.file(File(app.cacheDir, "m").apply { writeText("abc") }.path))
        assertEquals("hi 中文", Base64UtilsYdj.decoderToString(Base64UtilsYdj.encodeToString("hi 中文")))
        // Input without padding is still accepted and decoded.
        assertEquals(true to "hi", Base64UtilsYdj.isBase64Str("aGk"))
    }

    @Test
    fun activitiesDelegatesAndImmersion() {
        val intent = Intent(app, FragmentActivity::class.java).putExtra("id", 7L).putExtra("name", "n")
        val a = Robolectric.buildActivity(FragmentActivity::class.java, intent).setup().get()
        // A missing Int extra falls back to -1 when no default is passed.
        assertEquals(listOf<Any?>(7L, -1, "n"), listOf(a.byLongExtra("id").value, a.byIntExtra("x").value, a.byStringExtra("name").value))
        // Fragment delegates read arguments; with none, the given default 5 comes back.
        assertEquals(5L to "v", Fragment().byLongExtra("id", 5).value to Fragment().apply { arguments = bundleOf("s" to "v") }.byStringExtra("s").value)
        val vm = a.getViewModel<VM>()
        assertSame(vm, a.viewModel<VM>().value)
        // A view reaches its activity's ViewModel, while a view on the Application context gets
        // null.
        assertSame(vm, FrameLayout(a).viewModel<VM>()!!.value)
        assertNull(FrameLayout(app).viewModel<VM>())

        val b = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The latest activity started is on top, and the earlier one is second.
        assertSame(b.get(), ActivityMgr.getTopActivity())
        assertSame(a, ActivityMgr.getSecondTopActivity())
        assertSame(a, ActivityMgr.findActivity(FragmentActivity::class.java))
        // finish by class finishes only matching activities, and one leaves the stack only once
        // destroyed.
        ActivityMgr.finish(ComponentActivity::class.java)
        assertTrue(b.get().isFinishing && !a.isFinishing)
        b.destroy()
        assertSame(a, ActivityMgr.getTopActivity())

        // The three flags the immersion builder controls, used as a mask.
        val ui = SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_LAYOUT_STABLE
        a.immersion { statusBarColor(android.R.color.holo_red_dark) }
        // Setting a colour also applies dark font and the two layout flags, so all three bits are
        // set.
        assertEquals(a.getColor(android.R.color.holo_red_dark) to ui, a.window.statusBarColor to (a.window.decorView.systemUiVisibility and ui))
        a.immersion { statusBarDarkFont(false); fullScreen(false) }
        // A new immersion block starts from defaults: the earlier colour is not kept and ends at
        // 0, and with dark font and full screen off all three flags clear.
        assertEquals(0 to 0, a.window.statusBarColor to (a.window.decorView.systemUiVisibility and ui))
    }
}
