/*
 * Drives AppUpgradeDialog end to end under Robolectric. showUpgrade decides, from the version
 * code, channel and staff flags, whether to toast, open the dialog or offer an APK already on
 * disk. A download is served by a MockWebServer, shows progress and ends in an install intent
 * through the FileProvider. APKs are built with aapt2, so each file carries a real version code.
 * Downloads run off the main thread, so checks poll with waitFor, and popups and toasts are found
 * by their text. setUp clears static caches so each test sees its own Application. tearDown
 * restores the shared AppUpgradeMgr config and the static download flag, which would otherwise
 * carry into the next test.
 */
package com.fennoza.library.upgrade

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.fennoza.library.file.FileUtils
import com.fennoza.library.utils.ContextUtils
import com.fennoza.library.utils.ToastUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppUpgradeDialogTest {
    /**
     * A getter, so each use fetches the current test's Application instead of holding one that a
     * later test replaces.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started by its first url() call in serveApk; tests that never serve an APK still shut it
     * down in tearDown.
     */
    private val server = MockWebServer()
    private lateinit var act: AppCompatActivity

    @Before
    fun setUp() {
        // The libraries and FileProvider cache the process's Application and its dirs; Robolectric
        // makes a new one per test.
        listOf(ContextUtils::class.java, ToastUtils::class.java).forEach {
            // Clearing the static field drops the Application cached by an earlier test.
            it.getDeclaredField("sApplication").apply { isAccessible = true }.set(null, null)
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Puts back the config fields some tests change to the values the other tests assume.
        AppUpgradeMgr.config.apply { channel = ""; closeDialogDuringDownload = true; enableInstallPermissionCheck = false }
        AppUpgradeDialog.isApkDownloading = false
    }

    /**
     * Runs every task queued on the main looper, which Robolectric keeps paused until told to run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls until the block yields a non-null value other than false, idling the main looper each
     * round so posted callbacks and results from download threads are delivered; fails after ten
     * seconds. Returning the value lets one helper serve both Boolean conditions and view lookups.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            // takeIf turns false into null, so a Boolean condition keeps polling until it is true,
            // while a found object is returned as it is.
            what()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string anywhere below
     * this view.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    private fun popup(text: String) = act.window.decorView.find(text)
    /**
     * Null when no fragment has that tag or the fragment there is of another type.
     */
    private fun dialog() = act.supportFragmentManager.findFragmentByTag("appUpgradeDialog") as? AppUpgradeDialog
    // Looked up by text: the Umeng SDK may show its own start-up notice from its thread at any time.
    private fun toast() = listOf("当前已是最新版本", "已经有任务正在下载最新安装包..", "下载失败，请检查网络后重试")
        .firstOrNull(ShadowToast::showedToast)

    /** A real (resource-less) APK of this package, linked by aapt2 as the build does. */
    private fun apk(code: Int): ByteArray {
        // A separate directory per version code keeps APKs of different codes from overwriting
        // each other.
        val dir = File(app.cacheDir, "apk$code").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.brasavio.yim" android:versionCode="$code"><application/></manifest>""")
        }
        val out = File(dir, "a.apk")
        // Needs aapt2 on the PATH and the framework resources APK at that fixed path; stderr is
        // merged so a non-zero exit fails with aapt2's whole output.
        val p = ProcessBuilder("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--manifest", manifest.path, "-o", out.path).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        return out.readBytes()
    }

    /**
     * Version name and notes stay fixed so the dialog text can be asserted; only the fields the
     * upgrade rules read vary, with code 8 and no forced update by default.
     */
    private fun info(code: Int = 8, force: Int = 0, url: String = "", android: AndroidExtra? = null, staff: Boolean = false) =
        VersionUpgradeInfo(url, force, code, "1.2.0", "修复若干问题", extraInfo = ExtraInfo(android, staff))

    /**
     * Waits for the next activity started on the Application, then checks it is a view intent for
     * an APK whose URI comes from this package's FileProvider authority.
     */
    private fun installed(): Intent = waitFor { shadowOf(app).nextStartedActivity }.also {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals("application/vnd.android.package-archive", it.type)
        assertEquals("com.brasavio.yim.fileprovider", it.data!!.authority)
    }

    /**
     * Failing responses are queued first, then a real APK of code 9 throttled to 100 bytes per 100
     * ms, so the download lasts long enough to see progress and a second showUpgrade mid-way.
     */
    private fun serveApk(vararg first: MockResponse): String {
        first.forEach { server.enqueue(it) }
        server.enqueue(MockResponse().setBody(Buffer().write(apk(9))).throttleBody(100, 100, TimeUnit.MILLISECONDS))
        return server.url("/app.apk").toString()
    }

    @Test
    fun versionChannelAndStaffRules() {
        // Each case must stay silent on an automatic check and toast on a manual one (third
        // argument true): an older code 7, an unlisted channel, a staff-only update for a
        // non-staff user, and a staff user on an unlisted channel.
        listOf(
            "" to info(code = 7),
            "xiaomi" to info(android = AndroidExtra(channel = listOf("huawei"))),
            "" to info(android = AndroidExtra(staff = true)),
            "xiaomi" to info(android = AndroidExtra(staff = true, channel = listOf("huawei")), staff = true),
        ).forEach { (channel, info) ->
            AppUpgradeMgr.config.channel = channel
            // Clears earlier toasts so the silent automatic check can be told apart from the
            // previous round's manual one.
            ShadowToast.reset()
            AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info)
            idle()
            assertNull(toast())
            AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info, true)
            idle()
            assertEquals(info.toString(), "当前已是最新版本", toast())
        }
        ShadowToast.reset()
        // Each case must open the dialog: a listed channel, an empty channel list, no channel
        // configured, and a staff user on a listed channel of a staff-only update.
        listOf(
            "xiaomi" to info(android = AndroidExtra(channel = listOf("xiaomi"))),
            "xiaomi" to info(android = AndroidExtra(channel = emptyList())),
            "" to info(android = AndroidExtra(channel = listOf("huawei"))),
            "xiaomi" to info(android = AndroidExtra(staff = true, channel = listOf("xiaomi")), staff = true),
        ).forEachIndexed { i, (channel, info) ->
            AppUpgradeMgr.config.channel = channel
            AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info, true)
            // Earlier dialogs are never dismissed, so round i expects i + 1 attached dialogs;
            // waitFor polls until the new one is attached.
            check(waitFor { act.supportFragmentManager.fragments.count { it is AppUpgradeDialog } == i + 1 })
        }
        assertNull(toast())
    }

    @Test
    fun downloadedNewerApkIsOfferedAndInstalledAfterThePermissionPopup() {
        // Two APKs of codes 7 and 8 sit in the download directory while the server reports 9 with
        // no URL; the older file is deleted, the newer one is offered at once, and no dialog
        // opens.
        val dir = FileUtils.getAppInternalPrivateFilesDir(AppUpgradeDialog.apkDir)
        File(dir, "old.apk").writeBytes(apk(7))
        File(dir, "new.apk").writeBytes(apk(8))
        AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info(code = 9))
        waitFor { popup("有新版本无需下载，是否安装") }
        assertNull(dialog())
        assertFalse(File(dir, "old.apk").exists())
        popup("确认")!!.performClick()
        idle()
        // Confirming with install permission not yet granted shows the permission popup first;
        // granting opens the unknown-sources settings screen.
        waitFor { popup("使用此功能需要先授予安装权限") }
        popup("授予")!!.performClick()
        idle()
        val settings = shadowOf(act).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
        // The permission is granted before the settings result comes back, so the result callback
        // goes on to install new.apk.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(act).receiveResult(settings, 0, null)
        assertEquals("new.apk", installed().data!!.lastPathSegment)
    }

    @Test
    fun newerVersionOpensTheDialogAndAForcedUpdateDownloadsWithProgressThenInstalls() {
        // Keeping the dialog open during the download makes its progress views readable, and
        // granting the install permission up front lets confirm go straight to the install.
        AppUpgradeMgr.config.closeDialogDuringDownload = false
        AppUpgradeMgr.config.enableInstallPermissionCheck = true
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info(force = 1, url = serveApk()))
        val d = waitFor { dialog()?.dialog?.takeIf { it.isShowing } }
        assertEquals("新版本：v1.2.0", d.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("修复若干问题", d.findViewById<TextView>(R.id.tv_content).text.toString())
        // force = 1 hides the close icon and makes the dialog non-cancelable.
        assertEquals(View.GONE, d.findViewById<View>(R.id.iv_cancel).visibility)
        assertFalse(dialog()!!.isCancelable)
        d.findViewById<View>(R.id.tv_check).performClick()
        val progress = d.findViewById<TextView>(R.id.tv_progress)
        // A percentage strictly between 0% and 100% proves progress is reported mid-download,
        // which the throttled body leaves time to see.
        waitFor { progress.text.toString().let { it.endsWith("%") && it != "0%" && it != "100%" } }
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.pb_download).visibility)
        // While a download runs, another showUpgrade, even with a higher code, only toasts.
        AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info(code = 10))
        idle()
        assertEquals("已经有任务正在下载最新安装包..", toast())
        waitFor { popup("新版本已准备好，是否安装") }
        // For a forced update the install popup hides its cancel button, and the upgrade dialog is
        // no longer showing.
        assertEquals(View.GONE, act.findViewById<View>(R.id.tv_cancel).visibility)
        assertFalse(d.isShowing)
        popup("确认")!!.performClick()
        assertEquals("app.apk", installed().data!!.lastPathSegment)
    }

    @Test
    fun failedDownloadRestoresButtonsAndTheNotificationRetriesThenInstalls() {
        // The first response cuts the connection mid-body, so the first download fails; the real
        // APK queued after it answers the retry.
        val url = serveApk(MockResponse().setBody(Buffer().write(ByteArray(4096)))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        AppUpgradeMgr.config.closeDialogDuringDownload = false
        AppUpgradeDialog.showUpgrade(act.supportFragmentManager, info(force = 1, url = url))
        val d = waitFor { dialog()?.dialog }
        d.findViewById<View>(R.id.tv_check).performClick()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { toast() == "下载失败，请检查网络后重试" }
        idle()
        // After the failure the download button returns, the progress bar hides, and no install
        // popup appears.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tv_check).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.pb_download).visibility)
        assertNull(popup("新版本已准备好，是否安装"))
        // Tapping the download notification retries, so the server sees two requests in all.
        nm.getNotification(AppUpgradeDialog.NOTIFICATION_ID).contentIntent.send()
        waitFor { popup("新版本已准备好，是否安装") }
        assertEquals(2, server.requestCount)
        // On success the same notification switches to the completed text; its tap installs, and
        // the notification is then removed.
        assertEquals("下载完成 点击安装", shadowOf(nm.getNotification(AppUpgradeDialog.NOTIFICATION_ID)).contentText)
        nm.getNotification(AppUpgradeDialog.NOTIFICATION_ID).contentIntent.send()
        installed()
        assertNull(nm.getNotification(AppUpgradeDialog.NOTIFICATION_ID))
    }
}
