// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves: the headless
// fragment that runs one permission request against the system and reports the outcome.
@file:Suppress("DEPRECATION")

package com.hjq.permissions

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Added to the activity without a view. It first opens the settings screen of each special
 * permission still missing (one after another, re-checking when the user comes back), then asks
 * for the remaining dangerous permissions in one system dialog, and finally tells the callback
 * which permissions are granted and which denied, and removes itself.
 */
class PermissionFragment : Fragment() {

    private var permissions: List<String> = emptyList()
    private var callback: OnPermissionCallback? = null
    private val askedSpecial = mutableSetOf<String>()
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Recreated by the system: the callback of the original request is gone.
            done = true
            removeSelf()
            return
        }
        requestNext()
    }

    private fun requestNext() {
        val activity = activity ?: return
        val special = permissions.firstOrNull {
            XXPermissions.isSpecial(it) && it !in askedSpecial && !XXPermissions.isGranted(activity, it)
        }
        if (special != null) {
            askedSpecial.add(special)
            try {
                startActivityForResult(XXPermissions.specialSettingsIntent(activity, special), REQUEST_CODE_SPECIAL)
            } catch (e: ActivityNotFoundException) {
                // No settings screen for it on this device: it stays denied.
                requestNext()
            }
            return
        }
        val dangerous = permissions.filter { !XXPermissions.isSpecial(it) && !XXPermissions.isGranted(activity, it) }
        if (dangerous.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(dangerous.toTypedArray(), REQUEST_CODE_DANGEROUS)
            return
        }
        finishRequest()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings screens answer no result: the grant is re-checked instead.
        if (requestCode == REQUEST_CODE_SPECIAL) requestNext()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_DANGEROUS) finishRequest()
    }

    private fun finishRequest() {
        if (done) return
        done = true
        val activity = activity ?: return
        val denied = XXPermissions.getDenied(activity, permissions)
        val granted = permissions.filter { it !in denied }
        removeSelf()
        if (granted.isNotEmpty()) callback?.onGranted(granted, denied.isEmpty())
        if (denied.isNotEmpty()) {
            // A dangerous permission the system no longer explains after this denial will not be
            // asked for again; special ones can always be granted in their settings screen.
            val doNotAskAgain = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && denied.any {
                !XXPermissions.isSpecial(it) && !activity.shouldShowRequestPermissionRationale(it)
            }
            callback?.onDenied(denied, doNotAskAgain)
        }
    }

    private fun removeSelf() {
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        private const val TAG = "com.hjq.permissions.PermissionFragment"
        private const val REQUEST_CODE_SPECIAL = 1025
        private const val REQUEST_CODE_DANGEROUS = 1026

        /**
         * Starts the system request for [permissions] on [activity]. [interceptor] is the one whose
         * launch step led here; the outcome goes to [callback].
         */
        @JvmStatic
        fun launch(
            activity: Activity,
            permissions: ArrayList<String>,
            interceptor: IPermissionInterceptor,
            callback: OnPermissionCallback?
        ) {
            val fragment = PermissionFragment()
            fragment.permissions = ArrayList(permissions)
            // The interceptor argument is not kept: this stub hands the outcome straight to the
            // callback in finishRequest, while XXPermissions first passes it through the
            // interceptor's granted and denied hooks, which then call the callback.
            fragment.callback = callback
            activity.fragmentManager.beginTransaction().add(fragment, TAG + fragment.hashCode())
                .commitAllowingStateLoss()
        }
    }
}
