/*
 * Intercepts XXPermissions requests so that a confirmation popup can appear before the system
 * request. It looks for ungranted special permissions and checks the screen orientation. When the
 * popup is shown, confirming passes the full list to PermissionFragment with this interceptor and
 * callback, and cancelling reports the denied permissions.
 */
package com.fennoza.library.upgrade

import android.Manifest
import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.XXPermissions
import com.fennoza.library.upgrade.view.ConfirmPopView

class PermissionInterceptor : IPermissionInterceptor {

    override fun launchPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        callback: OnPermissionCallback?
    ) {
        // Captured before the popup opens, so onDenied later reports the permissions that were
        // denied at this moment.
        val deniedList = XXPermissions.getDenied(activity, allPermissions)
        val isPortrait =
            activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT //竖屏
        // 是否存在尚未授予的特殊权限（Android 11 以下忽略所有文件访问权限）
        var hasUngrantedSpecial = false
        for (item in allPermissions) {
            // Below Android 11 (R), MANAGE_EXTERNAL_STORAGE does not count, even when it is
            // ungranted.
            if (XXPermissions.isSpecial(item)
                && !XXPermissions.isGranted(activity, item)
                && !(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && TextUtils.equals(
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    item
                ))
            ) {
                hasUngrantedSpecial = true
                break
            }
        }
        // Returns with no request and no callback only when no special permission is pending and
        // the screen is portrait; in landscape the popup is always shown.
        if (!hasUngrantedSpecial && isPortrait) {
            return
        }
        ConfirmPopView.showPopup(
            activity,
            "权限提示", "使用此功能需要先授予安装权限", confirm = "授予",
            onCancel = {
                callback?.onDenied(deniedList, false)
            }, onConfirm = {
                PermissionFragment.launch(
                    activity,
                    ArrayList(allPermissions),
                    this,
                    callback
                )
            }, dismissOnTouchOutside = false
        )
    }

}
