/*
 * Converts between epoch timestamps, date strings and Chinese display texts, and tests whether two
 * instants lie more than a fixed span apart. Most timestamp inputs go through the same rule: a
 * value above 10,000,000,000 is kept as milliseconds, and any other value is multiplied by 1000 as
 * seconds. Null or 0 usually gives an empty string, false or 0. Most formatting and parsing share
 * one SimpleDateFormat, and each method replaces its pattern before use. Helpers such as
 * timeStampToStr, getTodayDate and compareYear replace that pattern too, so a caller applies its
 * own pattern only after calling them. Dates follow the default time zone and locale.
 */
package com.fennoza.app.base.util

import com.fennoza.library.net.utils.LogUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * 时间转换辅助类
 */
object DateUtils {

    /**
     * Created on first use and shared by the formatting and parsing methods; convertToTime builds
     * its own. The pattern it holds is whatever the last applyPattern call set, so each method
     * here applies the pattern it needs before formatting or parsing.
     */
    private val dateFormat: SimpleDateFormat by lazy { SimpleDateFormat() }

    const val SECOND = 1000L
    const val MINUTE = 60000L
    const val HOURS = 3600000L
    /**
     * 24 × 3,600,000; getLeftDay and formatDateDifference divide by it to get whole days.
     */
    const val DAY = 86400000L
    /**
     * 7 × 86,400,000, the fixed threshold used by overWeekDay and not tied to calendar weeks.
     */
    const val WEEK = 604800000L

    /**
     * pattern:yyyy-MM-dd HH:mm:ss
     * origin:2017-11-11 11:11:11
     */
    fun parseToHHmmss(time: Long?, p: String = "yyyy-MM-dd HH:mm:ss") = time?.let {
        try {
            // applyPattern throws on an invalid pattern, which the catch turns into an empty
            // string, the same result as for a null time.
            dateFormat.applyPattern(p)
            dateFormat.format(Date(it))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    } ?: ""

    /**
     * 去掉 T 和其他字母后按 pattern 解析
     * pattern：yyyy-MM-dd HH:mm:ss  origin:2017-11-11T11:11:11+2561 或 2017-11-11 11:11:11
     */
    fun convertToTime(dateString: String?, pattern: String = "yyyy-MM-dd HH:mm:ss"): Long {
        // Null or empty input returns 0 without building a formatter.
        if (dateString.isNullOrEmpty()) {
            return 0
        }
        var convertTime: Long = 0
        // A new formatter per call, so this method neither reads nor changes the shared pattern.
        val format = SimpleDateFormat(pattern)
        try {
            // 'T' becomes a space first, then every remaining ASCII letter is dropped. For
            // "2017-11-11T11:11:11+2561" the text becomes "2017-11-11 11:11:11+2561";
            // parse(String) stops where the pattern ends and ignores the trailing "+2561", so the
            // result is that wall-clock time in the default zone.
            val date = format.parse(dateString.replace("T", " ").replace(Regex("[a-zA-Z]"), ""))
            convertTime = date?.time ?: 0

        } catch (e: Exception) {
            // A parse failure is printed and the method returns 0, the same value as for empty
            // input.
            e.printStackTrace()
        }

        return convertTime
    }

    /**
     * Milliseconds are truncated to whole seconds and shown in the largest fitting units. Example:
     * 3,725,000 ms is 3725 s, which is not under 3600, so min = 62 and sec = 5, giving "1小时2分5秒";
     * 125,000 ms gives "2分5秒".
     */
    fun formatDuration(duration: Long): String {
        val second = duration / 1000
        return when {
            second < 60L -> "${second}秒"
            second < 60 * 60L -> "${second / 60L}分${second % 60L}秒"
            else -> {
                val min = second / 60L
                val sec = second % 60L
                "${min / 60L}小时${min % 60L}分${sec}秒"
            }
        }
    }

    /**
     * 超过 10分钟
     */
    fun overTenMinute(millisL1: Long, millisL2: Long): Boolean {
        // Each fixed-span check uses the absolute difference, so argument order does not matter.
        // It uses a strict >, so a gap of exactly the span (here 600,000 ms) is false.
        return Math.abs(millisL1 - millisL2) > 1000 * 60 * 10
    }

    /**
     * 超过 5分钟
     */
    fun overFiveMinute(millisL1: Long, millisL2: Long): Boolean {
        return Math.abs(millisL1 - millisL2) > 1000 * 60 * 5
    }

    /**
     * 超过 2分钟
     */
    fun overTwoMinute(millisL1: Long, millisL2: Long): Boolean {
        return Math.abs(millisL1 - millisL2) > 1000 * 60 * 2
    }

    /**
     * 超过 1天
     */
    fun over24Hour(millisL1: Long, millisL2: Long): Boolean {
        return Math.abs(millisL1 - millisL2) > 1000 * 60 * 60 * 24
    }

    /**
     * 超过 2天
     */
    fun over48Hour(millisL1: Long, millisL2: Long): Boolean {
        // 1000 * 60 * 60 * 24 * 2 is 172,800,000, computed as Int and widened for the Long
        // comparison.
        return Math.abs(millisL1 - millisL2) > 1000 * 60 * 60 * 24 * 2
    }

    /**
     * 超过 3天
     */
    fun over3Day(millisL1: Long, millisL2: Long): Boolean {
        return Math.abs(millisL1 - millisL2) > 1000 * 60 * 60 * 24 * 3
    }

    /**
     * 超过 1周
     */
    fun overWeekDay(millisL1: Long, millisL2: Long): Boolean {
        return Math.abs(millisL1 - millisL2) > WEEK
    }

    /**
     * 超过 1个月
     */
    fun overOneMonth(currentTimeMillis: Long, lastTimeMillis: Long): Boolean {
        // Thirty fixed 24-hour spans, 2,592,000,000 ms, not calendar months.
        return overDays(currentTimeMillis, lastTimeMillis, 30)
    }

    /**
     *比较两个日期相隔的天数 是否超过 day
     */
    fun overDays(currentTimeMillis: Long, lastTimeMillis: Long, day: Int): Boolean {
        // Zero or negative day counts are never over the limit, however far apart the instants
        // are.
        if (day <= 0) {
            return false
        }
        // Example: day = 2 gives 2 * 24 * 60 * 60 = 172,800 as Int, then × 1000L = 172,800,000 ms.
        return Math.abs(currentTimeMillis - lastTimeMillis) > day * 24 * 60 * 60 * 1000L
    }


    /**
     * 将毫秒级或秒级的时间戳字符串转化为日期描述
     *
     * 今天显示 09:58，昨天显示 昨天，今年显示 01/24，其他显示 2021/01/24
     */
    fun dateDistance(timestamp: String?): String {
        // With one argument Kotlin picks this overload over the one with a default pattern,
        // because a candidate that needs no default value is preferred. A non-numeric string makes
        // toLong throw NumberFormatException, which is printed and turns into an empty string.
        // Null passes through as a null Long and also gives an empty string.
        return try {
            dateDistance(timestamp?.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 将毫秒级或秒级的时间戳字符串按 pattern 格式化
     *
     * 转换后2022/01/24 09:58
     */
    fun dateDistance(timestamp: String?, pattern: String? = "yyyy/MM/dd HH:mm"): String {
        // Any exception from parsing the string or from formatting in the Long version, such as an
        // invalid pattern, is caught here and gives an empty string.
        return try {
            dateDistance(timestamp?.toLong(), pattern)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 判断时间戳是毫秒还是秒级，并转化为统一的毫秒级格式
     */
    fun convertStandardTime(times: Long? = 0L): Long {
        // Example: 1,700,000,000 is not above 10,000,000,000, so it is read as seconds and becomes
        // 1,700,000,000,000. A value already in milliseconds is returned unchanged.
        times ?: return 0
        return if (times > 10000000000) {
            times
        } else {
            times * 1000
        }
    }

    /**
     * 将毫秒级或秒级的时间戳按 pattern 格式化
     *
     * 转换后2022/01/24 09:58
     */
    fun dateDistance(timestamp: Long? = 0L, pattern: String? = "yyyy/MM/dd HH:mm"): String {
        // Null or 0 returns an empty string before the pattern is touched. A one-argument call
        // resolves to dateDistance(Long?) instead, so this version runs only when a pattern is
        // passed or when no argument is given at all.
        timestamp ?: return ""
        if (timestamp == 0L) return ""
        val date = if (timestamp > 10000000000) {
            timestamp
        } else {
            timestamp * 1000
        }
        dateFormat.applyPattern(pattern)
        // Passing a Long goes through DateFormat.format(Object), which takes a Number as
        // milliseconds since the epoch.
        return dateFormat.format(date)
    }

    /**
     * 比较传入的时间戳是否早于当前时间
     *
     * true代表当前时间之前，false代表当前时间之后
     */
    fun compareDayWithToday(timestamp: Long? = 0L): Boolean {
        // Null or 0 counts as not before now.
        timestamp ?: return false
        if (timestamp == 0L) return false
        val date = if (timestamp > 10000000000) {
            timestamp
        } else {
            timestamp * 1000
        }
        dateFormat.applyPattern(" yyyy/MM/dd HH:mm:ss")
        // True only when the normalized instant is strictly earlier than the current time.
        return date - System.currentTimeMillis() < 0
    }

    /**
     * 比较传入的时间戳与当前时间的差值
     */
    fun compareDayWithTodayLong(timestamp: Long? = 0L): Long {
        // Null or 0 returns 0, the same value as a timestamp equal to now.
        timestamp ?: return 0L
        if (timestamp == 0L) return 0L
        val date = if (timestamp > 10000000000) {
            timestamp
        } else {
            timestamp * 1000
        }
        dateFormat.applyPattern(" yyyy/MM/dd HH:mm:ss")
        // Positive for future instants and negative for past ones, in milliseconds.
        return date - System.currentTimeMillis()
    }

    /**
     * 将毫秒级或秒级的时间戳转化为日期描述
     *
     * 今天显示 09:58，昨天显示 昨天，今年显示 01/24，其他显示 2021/01/24
     */
    fun dateDistance(timestamp: Long?): String {
        try {
            timestamp ?: return ""
            if (timestamp == 0L) return ""
            val date = if (timestamp > 10000000000) {
                timestamp
            } else {
                timestamp * 1000
            }
            // The when compares this yyyy-MM-dd string with today's and then yesterday's. Each
            // helper reapplies that pattern to the shared formatter, so the display pattern must
            // be set inside the branch, after the comparisons. The yesterday branch returns the
            // fixed text "昨天 " with a trailing space and no time. The other branches fall through
            // to one format call.
            val day = timeStampToStr(date)
            when (day) {

                getTodayDate() -> dateFormat.applyPattern("HH:mm")
                getYesterdayDate() -> return "昨天 "
                else -> if (compareYear(date)) {
                    dateFormat.applyPattern("MM/dd")
                } else {
                    dateFormat.applyPattern("yyyy/MM/dd")
                }
            }
            return dateFormat.format(date)
        } catch (e: Exception) {
            LogUtils.e("dateDistance error:" + e.message)
            return ""
        }
    }

    /**
     * 将毫秒级或秒级的时间戳转化为日期描述
     *
     * 22:15 或 昨天 22:15
     * 01/24 22:15
     * 2021/02/01 23:22
     */
    fun dateDistanceSystem(timestamp: Long?): String {
        // Uses the same day test as dateDistance(Long?), but today and yesterday both show the
        // clock time, and older dates add HH:mm.
        try {
            timestamp ?: return ""
            if (timestamp == 0L) return ""
            val date = if (timestamp > 10000000000) {
                timestamp
            } else {
                timestamp * 1000
            }
            val day = timeStampToStr(date)
            when (day) {
                getTodayDate() -> {
                    dateFormat.applyPattern("HH:mm")
                    return dateFormat.format(date)
                }
                getYesterdayDate() -> {
                    dateFormat.applyPattern("HH:mm")
                    return "昨天 ${dateFormat.format(date)}"
                }
                else -> if (compareYear(date)) {
                    dateFormat.applyPattern("MM/dd HH:mm")
                } else {
                    dateFormat.applyPattern("yyyy/MM/dd HH:mm")
                }
            }
            return dateFormat.format(date)
        } catch (e: Exception) {
            LogUtils.e("dateDistance error:" + e.message)
            return ""
        }
    }

    /**
     * 将毫秒级或秒级的时间戳转化为至今的时间的描述
     *
     * 刚刚 或 20 分钟前
     * 3 小时前 或 5 天前
     * 10月23日 或 2021年12月27日
     *
     * @param isHumanize 是否将30天内的时间显示为相对描述
     */
    fun dateDistanceSystem2(timestamp: Long?, isHumanize: Boolean = true): String {
        try {
            timestamp ?: return ""
            if (timestamp == 0L) return ""
            val date = if (timestamp > 10000000000) {
                timestamp
            } else {
                timestamp * 1000
            }
            if (isHumanize) {
                // Splits now minus the instant into whole days, then hours within the day, then
                // minutes within the hour, each by truncating division. Example: a gap of
                // 12,000,000 ms gives days 0, hours 3 and minutes 20, so the first branch fails on
                // hours and the result is "3 小时前". A gap of 59,000 ms gives 0 minutes and "刚刚".
                val diff = System.currentTimeMillis() - date
                val days = diff / (1000 * 60 * 60 * 24)
                val hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
                val minutes =
                    (diff - days * (1000 * 60 * 60 * 24) - // 让出整日
                            hours * (1000 * 60 * 60)) // 让出整小时
                    .let { leftTime -> // 让出整分
                        leftTime / (1000 * 60)
                    }
                return when {
                    days <= 0 && hours <= 0 && minutes >= 0 -> {
                        when (minutes) {
                            0L -> "刚刚"
                            else -> "$minutes 分钟前"
                        }
                    }
                    days <= 0 && hours >= 0 -> "$hours 小时前"
                    // Gaps up to and including 30 whole days read as "N 天前"; from 31 days on, the
                    // absolute date is shown.
                    days in 0..30 -> "$days 天前"
                    else -> {
                        if (compareYear(date)) {
                            dateFormat.applyPattern("MM月dd日")
                            dateFormat.format(date)
                        } else {
                            dateFormat.applyPattern("yyyy年MM月dd日")
                            dateFormat.format(date)
                        }
                    }

                }
            }

            // With isHumanize false the relative texts are skipped. Only the absolute date is
            // returned, with the year shown only when it differs from the current one.
            if (compareYear(date)) {
                dateFormat.applyPattern("MM月dd日")
                return dateFormat.format(date)
            } else {
                dateFormat.applyPattern("yyyy年MM月dd日")
                return dateFormat.format(date)
            }
        } catch (e: Exception) {
            LogUtils.e("dateDistance error:" + e.message)
            return ""
        }
    }

    /**
     * 将毫秒级或秒级的时间戳转化为日期描述
     *
     * 22:15 或 昨天 22:15
     * 10月23日 22:15
     * 2021年02月01日 23:22
     */
    fun dateDistanceSystem3(timestamp: Long?): String {
        // Same as dateDistanceSystem, but older dates use Chinese year, month and day labels.
        try {
            timestamp ?: return ""
            if (timestamp == 0L) return ""
            val date = if (timestamp > 10000000000) {
                timestamp
            } else {
                timestamp * 1000
            }
            val day = timeStampToStr(date)
            when (day) {
                getTodayDate() -> {
                    dateFormat.applyPattern("HH:mm")
                    return dateFormat.format(date)
                }
                getYesterdayDate() -> {
                    dateFormat.applyPattern("HH:mm")
                    return "昨天 ${dateFormat.format(date)}"
                }
                else -> if (compareYear(date)) {
                    dateFormat.applyPattern("MM月dd日 HH:mm")
                } else {
                    dateFormat.applyPattern("yyyy年MM月dd日 HH:mm")
                }
            }
            return dateFormat.format(date)
        } catch (e: Exception) {
            LogUtils.e("dateDistance error:" + e.message)
            return ""
        }
    }

    /**
     * 将毫秒级或秒级的时间戳转化为至今的时间的描述
     *
     * 刚刚 或 20 分钟前
     * 3小时前 或 5天前
     * 10-23 或 2021-12-27
     *
     * @param isHumanize 是否将30天内的时间显示为相对描述
     */
    fun dateDistanceSystem4(timestamp: Long?, isHumanize: Boolean = true): String {
        try {
            timestamp ?: return ""
            if (timestamp == 0L) return ""
            val date = if (timestamp > 10000000000) {
                timestamp
            } else {
                timestamp * 1000
            }
            if (isHumanize) {
                // Same arithmetic as dateDistanceSystem2. The hour and day texts have no space
                // before the unit, the minute text keeps one, and absolute dates use dashes.
                val diff = System.currentTimeMillis() - date
                val days = diff / (1000 * 60 * 60 * 24)
                val hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
                val minutes =
                    (diff - days * (1000 * 60 * 60 * 24) - // 让出整日
                            hours * (1000 * 60 * 60)) // 让出整小时
                    .let { leftTime -> // 让出整分
                        leftTime / (1000 * 60)
                    }
                return when {
                    days <= 0 && hours <= 0 && minutes >= 0 -> {
                        when (minutes) {
                            0L -> "刚刚"
                            else -> "$minutes 分钟前"
                        }
                    }
                    days <= 0 && hours >= 0 -> "${hours}小时前"
                    days in 0..30 -> "${days}天前"
                    else -> {
                        if (compareYear(date)) {
                            dateFormat.applyPattern("MM-dd")
                            dateFormat.format(date)
                        } else {
                            dateFormat.applyPattern("yyyy-MM-dd")
                            dateFormat.format(date)
                        }
                    }

                }
            }

            if (compareYear(date)) {
                dateFormat.applyPattern("MM-dd")
                return dateFormat.format(date)
            } else {
                dateFormat.applyPattern("yyyy-MM-dd")
                return dateFormat.format(date)
            }
        } catch (e: Exception) {
            LogUtils.e("dateDistance error:" + e.message)
            return ""
        }
    }

    /**
     * Like dateDistance(Long?), but with seconds shown and no yesterday case: only a timestamp on
     * today's date drops the date part.
     */
    fun dateDistanceRedpack(timestamp: Long?): String {
        try {
            timestamp ?: return ""
            if (timestamp == 0L) return ""
            val date = if (timestamp > 10000000000) {
                timestamp
            } else {
                timestamp * 1000
            }
            val day = timeStampToStr(date)
            when (day) {

                getTodayDate() -> dateFormat.applyPattern("HH:mm:ss")
                else -> if (compareYear(date)) {
                    dateFormat.applyPattern("MM/dd HH:mm:ss")
                } else {
                    dateFormat.applyPattern("yyyy/MM/dd HH:mm:ss")
                }
            }
            return dateFormat.format(date)
        } catch (e: Exception) {
            LogUtils.e("dateDistance error:" + e.message)
            return ""
        }
    }
    /**
     * 比较是否是今年
     */
    private fun compareYear(time: Long): Boolean {
        // Compares formatted year strings in the default time zone and leaves "yyyy" as the shared
        // pattern.
        dateFormat.applyPattern("yyyy")
        val current = dateFormat.format(Date())
        val before = dateFormat.format(time)
        return current == before
    }

    /**
     * 时间戳转日期
     */
    fun timeStampToStr(timeStamp: Long): String {
        // Zero returns an empty string. The same seconds-or-milliseconds rule applies here, so
        // callers may pass either.
        if (timeStamp.toInt() == 0) return ""
        val tempDate = if (timeStamp > 10000000000) {
            timeStamp
        } else {
            timeStamp * 1000
        }
        dateFormat.applyPattern("yyyy-MM-dd")
        return dateFormat.format(tempDate)
    }

    /**
     * 获取今天的
     */
    fun getTodayDate(): String {
        // Gives the key the display methods compare against, and reapplies yyyy-MM-dd to the
        // shared formatter.
        dateFormat.applyPattern("yyyy-MM-dd")
        return dateFormat.format(Date())
    }

    /**
     * 获取昨天的
     */
    private fun getYesterdayDate(): String {
        val cal = Calendar.getInstance()
        // Calendar.add rolls the month and year back as needed, so on the first of a month this
        // yields the last day of the previous month.
        cal.add(Calendar.DATE, -1)
        dateFormat.applyPattern("yyyy-MM-dd")
        return dateFormat.format(cal.time)
    }

    fun isThisWeek(time: Long): Boolean {
        // Any exception is logged and treated as not this week.
        try {
            val calendar = Calendar.getInstance()
            val now = calendar.timeInMillis
            // Which day starts a week follows the default locale's Calendar. A week number comes
            // back only a year later, so the same number less than 8 days away (a week with a
            // daylight-saving change is an hour longer) is this week, across a year's end too.
            val currentWeek = calendar.get(Calendar.WEEK_OF_YEAR)
            calendar.time = Date(time)
            val paramWeek = calendar.get(Calendar.WEEK_OF_YEAR)
            if (paramWeek == currentWeek && Math.abs(time - now) < 8 * DAY) {
                return true
            }
        } catch (e: Exception) {
            LogUtils.e("isThisWeek error:" + e.message)
        }
        return false
    }

    fun formatMonth(time: Long): String {
        // The pattern is applied before the try; if formatting fails, the current month is shown
        // instead.
        dateFormat.applyPattern("yyyy年MM月")
        return try {
            dateFormat.format(Date(time))
        } catch (e: Exception) {
            LogUtils.e("isThisWeek error:" + e.message)
            dateFormat.format(Calendar.getInstance().time)
        }
    }

    fun formatYearMonthDay(time: Long): String {
        // The pattern is applied before the try; if formatting fails, today's date is shown
        // instead.
        dateFormat.applyPattern("yyyy-MM-dd")
        return try {
            dateFormat.format(Date(time))
        } catch (e: Exception) {
            LogUtils.e("formatPunchDay error:" + e.message)
            dateFormat.format(Calendar.getInstance().time)
        }
    }

    /**
     * Parses a yyyy-MM-dd string with the shared formatter, which is lenient by default. It maps
     * Calendar's Sunday-first DAY_OF_WEEK values to 0 through 6, so a Monday gives 1. An
     * unparseable string throws ParseException to the caller.
     */
    @Throws(ParseException::class)
    fun getWeek(time: String): Int {
        dateFormat.applyPattern("yyyy-MM-dd")
        val d: Date = dateFormat.parse(time)
        val cal = Calendar.getInstance()
        cal.time = d
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> 0
            Calendar.MONDAY -> 1
            Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3
            Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5
            Calendar.SATURDAY -> 6
            else -> 1
        }
    }

    /**
     * Both strings are parsed as HH:mm on the same base day, so only clock times count. The result
     * is true when begin is strictly earlier, as with "08:30" against "09:00". Equal times give
     * false, and an empty argument gives true without parsing.
     */
    @Throws(ParseException::class)
    fun compareTo(begin: String, workTime: String): Boolean {
        if (begin.isEmpty() || workTime.isEmpty()) return true
        dateFormat.applyPattern("HH:mm")
        val beginTime = dateFormat.parse(begin)
        val endTime = dateFormat.parse(workTime)
        return beginTime.time - endTime.time < 0L
    }

    /**
     * Returns startTime minus workMorning in whole minutes, truncated toward zero: "09:15" and
     * "09:00" give 15, and the reverse gives -15. Empty input returns 0.
     */
    @Throws(ParseException::class)
    fun differ(startTime: String, workMorning: String, pattern: String? = "HH:mm"): Long {
        if (startTime.isEmpty() || workMorning.isEmpty()) return 0L
        dateFormat.applyPattern(pattern)
        val beginTime: Date = dateFormat.parse(startTime)
        val endTime: Date = dateFormat.parse(workMorning)
        return (beginTime.time - endTime.time) / (1000 * 60)
    }

    /**
     * Splits the time from now until the normalized timestamp into days, hours, minutes and
     * seconds, and shows units from the largest positive one down. Example: 90,061,000 ms ahead
     * gives 1, 1, 1, 1 and "1天1时1分", with prefix and postfix around it. Prefix and postfix become
     * part of the format string itself, so a % in them is read as a format specifier.
     */
    fun formatDateDifference(
        timestamp: Long?,
        prefix: String = "",
        postfix: String = ""
    ): String {
        timestamp ?: return ""
        if (timestamp == 0L) return ""
        val timeDifference = (if (timestamp > 10000000000) {
            timestamp
        } else {
            timestamp * 1000
        }) - System.currentTimeMillis()
        val day = timeDifference / DAY
        val hour = (timeDifference - day * DAY) / HOURS
        val minute = (timeDifference - day * DAY - hour * HOURS) / MINUTE
        val second = (timeDifference - day * DAY - hour * HOURS - minute * MINUTE) / SECOND
        return when {
            day > 0 -> String.format(prefix + "%s天%s时%s分" + postfix, day, hour, minute)
            hour > 0 -> String.format(prefix + "%s时%s分" + postfix, hour, minute)
            minute > 0 -> String.format(prefix + "%s分" + postfix, minute)
            else -> String.format(prefix + "%s秒" + postfix, second)
        }
    }

    // 返回秒
    @Throws(ParseException::class)
    fun differSECONDS(startTime: String, workMorning: String, pattern: String? = "HH:mm:ss"): Long {
        // Same as differ, but in whole seconds and with an HH:mm:ss default pattern.
        if (startTime.isEmpty() || workMorning.isEmpty()) return 0L
        dateFormat.applyPattern(pattern)
        val beginTime: Date = dateFormat.parse(startTime)
        val endTime: Date = dateFormat.parse(workMorning)
        return (beginTime.time - endTime.time) / (1000)
    }

    /**
     * Whole seconds between two millisecond values, truncated toward zero.
     */
    fun getDistanceTime(endTime: Long, startTime: Long) = (endTime - startTime) / 1000L

    /**
     * Null prints as 0.00. String.format uses the default locale, so the decimal separator follows
     * it.
     */
    fun formatYuan(yuan: Double?): String = String.format("%.2f", yuan ?: 0.0)


    /**
     * 获取时间的天部分 -> 如1天12小时1分2秒 返回为1
     */
    fun getLeftDay(time: Long): Long {
        // Works on a duration in milliseconds, not on an instant.
        return time / DAY
    }

    /**
     * 获取时间的小时 -> 如1天12小时1分2秒 返回为12
     */
    fun getLeftHour(time: Long): Long {
        // Example: 129,662,000 ms minus 1 × 86,400,000 leaves 43,262,000, and dividing by
        // 3,600,000 gives 12.
        val leftTime = time - getLeftDay(time) * DAY
        return leftTime / HOURS
    }

    /**
     * 获取时间的分钟 -> 如1天12小时1分2秒 返回为1
     */
    fun getLeftMinute(time: Long): Long {
        // Recomputes the day and hour parts rather than taking them as arguments. 129,662,000 −
        // 86,400,000 − 43,200,000 = 62,000, which is 1 whole minute.
        val leftTime = time - getLeftDay(time) * DAY - getLeftHour(time) * HOURS
        return leftTime / MINUTE
    }

    /**
     * 获取时间的秒 -> 如1天12小时1分2秒 返回为2
     */
    fun getLeftSecond(time: Long): Long {
        // With the same input, 2,000 ms remain after days, hours and minutes, giving 2.
        val leftTime =
            time - getLeftDay(time) * DAY - getLeftHour(time) * HOURS - getLeftMinute(time) * MINUTE
        return leftTime / SECOND
    }

    /**
     * Returns the milliseconds left until the timestamp plus 180,000. The result turns negative
     * once that moment has passed.
     */
    fun dateDistanceThreeMinute(timestamp: Long) = (if (timestamp > 10000000000) {
        timestamp
    } else {
        timestamp * 1000
    }) + getThreeMinuteLong() - System.currentTimeMillis()

    /**
     * 3 * 60000 = 180,000 ms.
     */
    private fun getThreeMinuteLong() = 3 * MINUTE

    //获取当天0点的时间戳
    fun getZeroClockTimes() = System.currentTimeMillis().let {
        // getOffset includes daylight saving at that time. In UTC+8 (offset 28,800,000), it =
        // 93,600,000 gives (93,600,000 + 28,800,000) % 86,400,000 = 36,000,000, so the result is
        // 57,600,000, which is local midnight.
        it - (it + TimeZone.getDefault().getOffset(it)) % (60 * 60 * 24 * 1000)
    }

    //获取指定时间戳的当天0点时间戳
    fun getZeroClockTimes(time: Long)
            = time - ( time + TimeZone.getDefault().getOffset(time)) % (60 * 60 * 24 * 1000)


    /**
     * Pads a single digit with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    fun getDayOrMonthDoubleDigit(time: Int) = if (time < 10) "0$time" else "$time"

    /**
     * Parses the argument and today's date as yyyy-MM-dd midnights in the default zone and
     * compares them, so a date equal to today counts as true.
     */
    @Throws(ParseException::class)
    fun afterToday(localDate: String): Boolean {
        dateFormat.applyPattern("yyyy-MM-dd")
        val startDate: Date = dateFormat.parse(localDate)
        // dateDistance(Long, String) reapplies yyyy-MM-dd, so the shared formatter still holds the
        // pattern this parse needs.
        val endDate: Date = dateFormat.parse(dateDistance(System.currentTimeMillis(), "yyyy-MM-dd"))
        return startDate >= endDate

    }

}
