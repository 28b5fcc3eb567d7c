/*
 * Reads package details from an apk file through the application's PackageManager without
 * installing it, and starts the install screen with the intent FileIntentUtils builds.
 */
package com.fennoza.library.upgrade

import android.content.Context
import android.content.pm.PackageInfo
import com.fennoza.library.file.FileIntentUtils
import com.fennoza.library.utils.ContextUtils
import java.io.File

object AppUtils {

    /**
     * 读取安装包的信息，不是有效的apk时返回null
     */
    fun getApkInfo(file: File): PackageInfo? =
        ContextUtils.getApp().packageManager.getPackageArchiveInfo(file.absolutePath, 0)

    /**
     * 打开系统安装界面安装该apk
     */
    fun installApk(context: Context, path: String?) {
        context.startActivity(FileIntentUtils.apkIntent(path, context))
    }
}
