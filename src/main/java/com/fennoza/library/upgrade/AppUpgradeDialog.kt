package com.fennoza.library.upgrade

import android.app.Activity
import com.hjq.permissions.XXPermissions

/**
 * The callback gets true only when the install-packages permission was granted.
 */
fun Activity.checkInstallPermission(granted: (Boolean) -> Unit) {
    XXPermissions.with(this)
        .permission("android.permission.REQUEST_INSTALL_PACKAGES")
        .interceptor(PermissionInterceptor())
        .request { _, allGranted ->
            granted(allGranted)
        }
}
