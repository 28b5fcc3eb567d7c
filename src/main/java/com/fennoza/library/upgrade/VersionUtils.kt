/*
 * Returns the installed app's int versionCode, the lower 32 bits of its long version code.
 */
package com.fennoza.library.upgrade

import android.content.Context

object VersionUtils {

    /**
     * 当前安装包的版本号
     */
    @Suppress("DEPRECATION")
    fun getVerCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
