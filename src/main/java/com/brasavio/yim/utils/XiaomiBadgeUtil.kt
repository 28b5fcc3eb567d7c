/*
 * Passes the count straight to ShortcutBadger and returns its success flag unchanged.
 */
package com.brasavio.yim.utils

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * 桌面角标
 */
object XiaomiBadgeUtil {

    /**
     * 设置桌面角标数，0 清除；桌面不支持时返回 false
     */
    fun setBadgeCount(context: Context, count: Int): Boolean {
        return ShortcutBadger.applyCount(context, count)
    }
}
