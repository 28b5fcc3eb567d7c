/*
 * Checks that the splash screen hands over to MainActivity after exactly half a second of
 * main-looper time and then finishes itself.
 */
package com.brasavio.yim

import android.os.Looper
import com.brasavio.yim.ui.MainActivity
import com.brasavio.yim.ui.SplashActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensMainAfterHalfASecondAndFinishes() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val shadow = shadowOf(splash)

        // Idling the paused main looper for 400 ms moves the clock to just short of the delay, so
        // nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(shadow.nextStartedActivity)
        assertFalse(splash.isFinishing)

        // Another 100 ms reaches 500 ms, which runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}
