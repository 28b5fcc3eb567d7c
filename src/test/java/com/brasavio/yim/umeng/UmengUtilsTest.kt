/*
 * Tests the push setup that the App performs. The PushAgent holds UmengUtils' message handler. A
 * successful registration stores the device token under umToken, and a failure leaves it as it
 * was. Each callback writes a log line through YiHttp's network logging callback, and a received
 * message is posted as a system notification.
 */
package com.brasavio.yim.umeng

import android.app.Notification
import android.app.NotificationManager
import com.fennoza.library.net.YiHttp
import com.fennoza.library.store.common.StoreUtil
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UmengUtilsTest {

    /**
     * Resets the stored token and the logging callback, which are shared beyond this test.
     */
    @After fun reset() {
        StoreUtil.putValue("umToken", "")
        YiHttp.setNetworkLoggingCallback { _, _ -> false }
    }

    @Test
    fun registrationStoresTheTokenAndCallbacksLog() {
        val app = RuntimeEnvironment.getApplication()
        val logs = mutableListOf<String>()
        YiHttp.setNetworkLoggingCallback { msg, _ -> logs += msg; false }
        val agent = PushAgent.getInstance(app)
        assertSame(UmengUtils.umengMessageHandler, agent.messageHandler)

        // the push service answers through the callback the App registered
        agent.registerCallback.onSuccess("token-1")
        assertEquals("token-1", StoreUtil.getValue("umToken", ""))
        // A failed registration must not clear the token stored by the earlier success.
        agent.registerCallback.onFailure("-1", "no service")
        assertEquals("token-1", StoreUtil.getValue("umToken", ""))

        UmengUtils.enableCallback.onSuccess()
        UmengUtils.disableCallback.onFailure("1", "off")
        // a message arrives: the SDK asks the handler for its notification, then shows its own
        agent.messageHandler.handleMessage(app, UMessage(JSONObject("""{"msg_id":"m","display_type":"notification","body":{"title":"t","text":"x"}}""")))
        // Only push-related lines are compared, in call order, so other network logging does not
        // disturb the check.
        assertEquals(listOf("registerUmeng deviceToken:token-1", "registerUmeng onFailure, s is -1, s1 is no service",
            "打开umeng推送成功", "关闭umeng推送失败==>p0:1,p1:off", "umeng checkSocketStatus........."),
            logs.filter { it.startsWith("registerUmeng") || it.contains("umeng") })
        // Exactly one notification is expected, titled from the title in the message body.
        assertEquals("t", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            .extras.getString(Notification.EXTRA_TITLE))
    }
}
