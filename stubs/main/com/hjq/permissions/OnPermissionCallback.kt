// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves: the result
// callback of a permission request, with only the members this app calls.
package com.hjq.permissions

/**
 * Told the outcome of a request. onGranted gets the granted permissions and whether all of the
 * requested ones were granted; onDenied gets the denied ones and whether the system will no longer
 * ask for any of them (a caller that does not override it is simply not told about denials).
 */
fun interface OnPermissionCallback {

    fun onGranted(permissions: List<String>, allGranted: Boolean)

    fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        // A caller interested only in grants leaves denials unanswered.
    }
}
