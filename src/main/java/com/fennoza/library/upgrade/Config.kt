/*
 * Settings for the upgrade flow; the dialog reads channel, version code, icon, download and
 * permission options from AppUpgradeMgr.config while it runs.
 */
package com.fennoza.library.upgrade

data class Config(

    //渠道包
    var channel: String = "",

    //当前的版本号
    var currentVersionCode: Int = 0,

    //通知栏的icon
    var notificationIconId: Int = 0,

    //下载时，是否关闭dialog, 如果不关闭dialog，通过notification来展示进度
    var closeDialogDuringDownload: Boolean = true,

    //下载的进度回调的粒度
    var downloadProgressInterval: Int = 1,

    //apk存放目录名
    var apkDirName: String = "apks",

    //是否启用安装权限的检查
    var enableInstallPermissionCheck: Boolean = false,

    //蒲公英的apiKey
    var pgyerApiKey: String = "",

    //蒲公英的appKey
    var pgyerAppKey: String = "",
)
