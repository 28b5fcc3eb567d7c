/*
 * Checks StoreUtil, which forwards reads and writes to the store chosen by initManager. Before
 * initManager, on a plain JVM, writes are dropped and reads return the caller's default or null.
 * Once it is bound to DataStoreManager, strings and every primitive type round-trip. They read
 * back through StoreUtil and through a second DataStoreManager over the same Application, so the
 * values do not live only in the first instance.
 */
package com.fennoza.library.store

import com.fennoza.library.store.common.StoreUtil
import com.fennoza.library.utils.DataStoreManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** StoreUtil as a caller meets it before initManager: a plain JVM, where no Application has started. */
class StoreUtilBeforeInitTest {
    @Test
    fun beforeInitReadsGiveTheDefaultAndWritesAreDropped() {
        StoreUtil.putValue("t_before", "v")
        assertEquals("d", StoreUtil.getValue("t_before", "d"))
        assertNull(StoreUtil.getValue<String>("t_before"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreUtilTest {
    @Test
    fun dataStoreManagerKeepsEachType() {
        val app = RuntimeEnvironment.getApplication()
        StoreUtil.initManager(app, DataStoreManager::class.java)
        // key to (value, default of its type)
        val values = mapOf("t_s" to ("文本" to ""), "t_i" to (42 to 0), "t_l" to ((1L shl 40) to 0L),
            "t_f" to (1.5f to 0f), "t_d" to (2.25 to 0.0), "t_b" to (true to false))
        values.forEach { (k, v) -> StoreUtil.putValue(k, v.first) }

        values.forEach { (k, v) -> assertEquals(k, v.first, StoreUtil.getValue(k, v.second)) }
        val fresh = DataStoreManager(app)
        values.forEach { (k, v) -> assertEquals(k, v.first, fresh.getValue(k, v.second)) }
        assertEquals("文本", StoreUtil.getValue<String>("t_s"))
        // A missing key returns the default when one is passed and null when none is.
        assertEquals(7, StoreUtil.getValue("t_missing", 7))
        assertNull(StoreUtil.getValue<String>("t_missing"))
    }
}
