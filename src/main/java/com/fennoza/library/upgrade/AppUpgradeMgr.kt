/*
 * Holds the single upgrade Config, filled by init from the installed package's version code and
 * then the caller's block. It is reachable as a field, through getConfig and through
 * DOWNLOAD_APK_DIR, and the top activity is whatever ActivityMgr reports.
 */
package com.fennoza.library.upgrade

import android.app.Activity
import android.app.Application
import com.fennoza.library.context.ActivityMgr

/**
 * apk存放目录名，取自 [Config.apkDirName]
 */
val DOWNLOAD_APK_DIR: String get() = AppUpgradeMgr.config.apkDirName

/**
 * 升级模块的入口：保存配置，提供栈顶的activity
 */
object AppUpgradeMgr {

    @JvmField
    val config = Config()

    /**
     * currentVersionCode is filled from the installed package before the block runs, so the block
     * may still override it.
     */
    fun init(app: Application, block: (Config) -> Unit = {}) {
        config.currentVersionCode = VersionUtils.getVerCode(app)
        block(config)
    }

    fun getConfig(): Config = config

    /**
     * The most recently created activity still alive, as kept by [ActivityMgr] (null when none).
     */
    fun getActivityByStackTop(): Activity? = ActivityMgr.getTopActivity()
}
