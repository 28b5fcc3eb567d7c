// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves: the hook that
// sits between XXPermissions.request and the system request.
package com.hjq.permissions

import android.app.Activity

/**
 * Called by [XXPermissions.request] when some requested permission is not yet granted. The
 * default starts the system request at once through [PermissionFragment.launch]; an
 * interceptor may first explain the request and then launch it itself (or report a denial).
 */
interface IPermissionInterceptor {

    fun launchPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        callback: OnPermissionCallback?
    ) {
        PermissionFragment.launch(activity, ArrayList(allPermissions), this, callback)
    }
}
