/*
 * Initialises the shared upgrade manager with the application context and sets the app and API
 * keys it uses.
 */
package com.brasavio.yim.utils

import android.app.Application
import com.fennoza.library.upgrade.AppUpgradeMgr

/**
 * 更新模块
 */
object UpgradeMgr {
    fun initialize(context: Application){
        AppUpgradeMgr.init(context) {
            it.pgyerAppKey = "YOUR_APP_KEY"
            it.pgyerApiKey = "YOUR_API_KEY"
        }
    }
}
