/*
 * Tests device registration through MainRepository and ApiService against BackendStub, reading
 * what was sent and received from YiHttp's network log. start installs a callback that appends
 * each logged message. reset restores one that records nothing and clears any failure mode.
 */
package com.fennoza.merchant.model.net

import com.brasavio.stub.BackendStub
import com.brasavio.yim.model.net.api.ApiService
import com.fennoza.library.net.YiHttp
import com.fennoza.library.utils.IdentUtils
import com.fennoza.merchant.model.constant.Config
import com.umeng.commonsdk.utils.UMUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class MainRepositoryTest {
    private val logs = mutableListOf<String>()

    @Before fun start() {
        // Touched so that the shared stub is set up before the first request.
        BackendStub.shared
        YiHttp.setNetworkLoggingCallback { msg, _ -> logs += msg; false }
    }

    @After fun reset() {
        BackendStub.shared.failWith = null
        YiHttp.setNetworkLoggingCallback { _, _ -> false }
    }

    @Test
    fun registerOrGetDevicePostsDeviceFieldsAndReturnsTheSign() {
        val sign = runBlocking { MainRepository().registerOrGetDevice() }

        val app = RuntimeEnvironment.getApplication()
        // The logged POST's last line is its form body, which is split into fields and
        // URL-decoded.
        val form = logs.first { it.startsWith("--> POST ${Config.host}device/register") }.lines().last()
            .split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // imei is left out of the exact comparison and only checked as non-empty below.
        assertEquals(mapOf("os_version" to IdentUtils.osVersion, "app_version" to "1.1.0",
            "model_field" to IdentUtils.getDeviceName(app), "mac_address" to UMUtils.getMac(app), "os_name" to "android"),
            form - "imei")
        assertTrue(form["imei"]!!.isNotEmpty())
        assertEquals(32, sign.length)
        // The same sign must appear in the logged 200 response body.
        assertTrue(logs.any { it.startsWith("<-- 200") && it.contains("\"sign\":\"$sign\"") })
    }

    @Test
    fun errorAnswerGivesEmptySignAndReportsTheFailure() {
        BackendStub.shared.failWith = 500
        // A server error gives an empty sign instead of an exception.
        assertEquals("", runBlocking { MainRepository().registerOrGetDevice() })
        assertTrue(logs.toString(), logs.contains("err: 服务器错误"))
    }

    @Test
    fun registerDeviceCallGivesACallThatPostsTheForm() {
        val call = YiHttp.getService(ApiService::class.java).registerDeviceCall("15", "1.1.0", "m", "02:00", "i1")
        assertEquals(200, call.execute().code())
        // imei and os_name end the form, in that order.
        assertTrue(logs.any { it.startsWith("--> POST ${Config.host}device/register") && it.endsWith("imei=i1&os_name=android") })
    }
}
