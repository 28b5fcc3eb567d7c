// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves: the builder
// that checks and requests runtime permissions, with only the members this app calls. It asks the
// system for real: dangerous permissions through Activity.requestPermissions (from a headless
// fragment), special permissions (install unknown apps, all-files access) through their settings
// screens, re-checked when the user comes back.
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

class XXPermissions private constructor(private val activity: Activity) {

    private val permissions = mutableListOf<String>()
    private var interceptor: IPermissionInterceptor? = null

    fun permission(vararg permissions: String): XXPermissions {
        permissions.forEach { if (it !in this.permissions) this.permissions.add(it) }
        return this
    }

    fun interceptor(interceptor: IPermissionInterceptor?): XXPermissions {
        this.interceptor = interceptor
        return this
    }

    /**
     * All already granted: the callback hears so at once. Otherwise the interceptor (or the
     * default one) decides how the system request is launched.
     */
    fun request(callback: OnPermissionCallback?) {
        if (getDenied(activity, permissions).isEmpty()) {
            callback?.onGranted(ArrayList(permissions), true)
            return
        }
        (interceptor ?: object : IPermissionInterceptor {})
            .launchPermissionRequest(activity, ArrayList(permissions), callback)
    }

    companion object {

        /** Special permissions: granted in a settings screen, not by the runtime dialog. */
        private val specialSettings = mapOf(
            Manifest.permission.REQUEST_INSTALL_PACKAGES to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        )

        @JvmStatic
        fun with(activity: Activity): XXPermissions = XXPermissions(activity)

        /**
         * Only the two permissions in specialSettings count as special in this stub; XXPermissions
         * also treats others, such as SYSTEM_ALERT_WINDOW and WRITE_SETTINGS, as special and opens
         * their settings screens.
         */
        @JvmStatic
        fun isSpecial(permission: String): Boolean = permission in specialSettings

        /**
         * Special permissions are checked through their own APIs; below the version that
         * introduced one, it counts as granted. Other permissions through checkSelfPermission.
         */
        @JvmStatic
        fun isGranted(context: Context, permission: String): Boolean = when (permission) {
            Manifest.permission.REQUEST_INSTALL_PACKAGES ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        context.packageManager.canRequestPackageInstalls()
            Manifest.permission.MANAGE_EXTERNAL_STORAGE ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
            else -> Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun getDenied(context: Context, permissions: List<String>): List<String> =
            permissions.filter { !isGranted(context, it) }

        /** The settings screen where the user grants [permission] to this package. */
        internal fun specialSettingsIntent(context: Context, permission: String): Intent =
            Intent(specialSettings.getValue(permission), Uri.parse("package:" + context.packageName))
    }
}
