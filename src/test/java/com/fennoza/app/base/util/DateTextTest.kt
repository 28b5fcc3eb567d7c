/*
 * Checks DateUtils' parsing, formatting and relative-time helpers, and the SpannableStringBuilder
 * price and span extensions, against fixed instants and against the current clock. The relative
 * tests build inputs as offsets from System.currentTimeMillis() with the DAY, HOURS, MINUTE and
 * WEEK constants, so their expectations follow the JVM's default zone. The daylight-saving test
 * swaps that default zone and restores it in a finally block so later tests see the original zone.
 */
package com.fennoza.app.base.util

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateTextTest {
    /**
     * Formats with the JVM default zone and locale, the same frame the relative-time expectations
     * are written in.
     */
    private fun fmt(p: String, t: Long) = SimpleDateFormat(p).format(t)

    @Test
    fun parsesAndFormatsTimes() = with(DateUtils) {
        // The expected value reads the same wall-clock time in the default zone with no offset, so
        // the assertion pins convertToTime to that local reading of 11:11:11.
        val t = convertToTime("2017-11-11T11:11:11+0800")
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2017-11-11 11:11:11")!!.time, t)
        assertEquals("2017-11-11 11:11:11", parseToHHmmss(t))
        // Input that cannot be parsed yields 0 rather than an exception.
        assertEquals(0L, convertToTime("x"))
        // The pattern overload is given seconds (t / 1000), while the single-argument call below
        // is given milliseconds.
        assertEquals("2017/11/11 11:11", dateDistance(t / 1000, "yyyy/MM/dd HH:mm"))
        assertEquals("2017/11/11", dateDistance(t))
        assertEquals("2017年11月11日", dateDistanceSystem2(t, false))
        // 3,725,000 ms is 3,725 s, which is 3,600 s (1 h) + 120 s (2 min) + 5 s.
        assertEquals("1小时2分5秒", formatDuration(3_725_000))
        // 129,662,000 ms is 129,662 s: 86,400 s makes 1 day, leaving 43,262 s; 43,200 s is 12 h,
        // and the remaining 62 s is 1 min 2 s.
        val l = 129_662_000L
        assertEquals(listOf(1L, 12L, 1L, 2L), listOf(getLeftDay(l), getLeftHour(l), getLeftMinute(l), getLeftSecond(l)))
        // 2024-01-07 is a Sunday, which getWeek reports as 0; differ yields minutes (09:30 minus
        // 09:00 is 30), and compareTo is true when the first time is earlier.
        assertTrue(getWeek("2024-01-07") == 0 && differ("09:30", "09:00") == 30L && compareTo("08:00", "09:00"))
    }

    @Test
    fun relativeTimesAndComparisons() = with(DateUtils) {
        val now = System.currentTimeMillis()
        // A time earlier today shows only its HH:mm.
        assertEquals(fmt("HH:mm", now), dateDistance(now))
        // dateDistance gives yesterday's label with a trailing space and no time, while
        // dateDistanceSystem appends the HH:mm.
        assertEquals("昨天 ", dateDistance(now - DAY))
        assertEquals("昨天 " + fmt("HH:mm", now - DAY), dateDistanceSystem(now - DAY))
        // Samples are 1 s, 20 min + 1 s, 7,500,000 ms (2 h 5 min, floored to 2 hours) and 5 days +
        // 1 s back; the extra second keeps each sample past its unit boundary while the test runs.
        assertEquals(listOf("刚刚", "20 分钟前", "2 小时前", "5 天前"),
            listOf(1_000L, 20 * MINUTE + 1_000, 7_500_000L, 5 * DAY + 1_000).map { dateDistanceSystem2(now - it) })
        // The extra 30 s is dropped from the output, so seconds are truncated rather than rounded
        // up, and the prefix comes first.
        assertEquals("剩1天2时3分", formatDateDifference(now + DAY + 2 * HOURS + 3 * MINUTE + 30_000, "剩"))
        // The argument is in seconds; the result is the remainder of a 180,000 ms window, and the
        // 10 s slack allows for the truncation to seconds and for elapsed time.
        assertTrue(dateDistanceThreeMinute(now / 1000) in 170_000L..180_000L)
        assertTrue(compareDayWithToday(now / 1000 - 10))
        // A gap of exactly five minutes does not count, while one millisecond more does.
        assertTrue(!overFiveMinute(0, 5 * MINUTE) && overFiveMinute(5 * MINUTE + 1, 0))
        // 30 days + 1 ms is over a month; 99 days does not exceed the given limit of 0 for
        // overDays.
        assertTrue(overOneMonth(30 * DAY + 1, 0) && !overDays(0, 99 * DAY, 0))
        // Today's date counts for afterToday, and yesterday's does not.
        assertTrue(afterToday(fmt("yyyy-MM-dd", now)) && !afterToday(fmt("yyyy-MM-dd", now - DAY)))
        // 52 or 53 weeks back has this week's number, but is a year ago.
        assertTrue(isThisWeek(now) && !isThisWeek(now - 52 * WEEK) && !isThisWeek(now - 53 * WEEK))
    }

    @Test
    fun zeroClockIsLocalMidnightUnderDaylightSaving() {
        val zone = TimeZone.getDefault()
        // Berlin is on summer time (UTC+2) in July, so a midnight computed in UTC would land two
        // hours off the local one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            val midnight = SimpleDateFormat("yyyy-MM-dd").parse("2024-07-01")!!.time
            // Ten hours past local midnight must map back to that same local midnight.
            assertEquals(midnight, DateUtils.getZeroClockTimes(midnight + 10 * DateUtils.HOURS))
        } finally {
            // Restores the default zone even when the assertion fails, because the default is
            // process-wide.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun priceAndTextSpans() {
        // Both spans cover the single "¥" character; the null append adds nothing. "12.50" is
        // shown as "12.5": the integer part at size 20 and bold (isFirstBold), and ".5" at size
        // 12.
        val sb = SpannableStringBuilder().appendCheckNull("¥", ForegroundColorSpan(Color.RED), UnderlineSpan())
            .appendCheckNull(null).appendPrice("12.50", 20, 12, isFirstBold = true)
        assertEquals("¥12.5", sb.toString())
        fun <T> spans(c: Class<T>) = sb.getSpans(0, sb.length, c).map { sb.getSpanStart(it) to sb.getSpanEnd(it) }
        // The expected ranges are, in order, the color span on "¥", the underline on "¥", and the
        // bold span on "12" (offsets 1 to 3).
        assertEquals(listOf(0 to 1, 0 to 1, 1 to 3), listOf(ForegroundColorSpan::class.java, UnderlineSpan::class.java, StyleSpan::class.java).flatMap { spans(it) })
        val sizes = sb.getSpans(0, sb.length, AbsoluteSizeSpan::class.java).associate { it.size to (sb.getSpanStart(it) to sb.getSpanEnd(it)) }
        // Size 20 covers "12" (1 to 3) and size 12 covers ".5" (3 to 5).
        assertEquals(mapOf(20 to (1 to 3), 12 to (3 to 5)), sizes)
        // A whole number drops its fractional part entirely, so only one size span is made, and
        // isSecondBold has no second part to style.
        val whole = SpannableStringBuilder().appendPrice(12.0, 20, 12, isSecondBold = true)
        assertEquals("12", whole.toString())
        assertEquals(1, whole.getSpans(0, 2, AbsoluteSizeSpan::class.java).size)
        assertEquals(0, whole.getSpans(0, 2, StyleSpan::class.java).size)
    }
}
