/*
 * Launch helpers build an Intent aimed at the reified activity type T and pass it, with an app id,
 * to UniSdk.startActivityForUniMPTask. One overload lets the caller configure the Intent before
 * the hand-off, and the other sends it unconfigured. getUniAppId pulls an id out of a path string.
 */
package com.fennoza.library.mp.util

import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.fennoza.library.mp.UniSdk

inline fun <reified T : FragmentActivity> FragmentActivity.startMPActivity(
    appId: String,
    block: Intent.() -> Unit
) {
    val intent = Intent(this, T::class.java)
    // The caller's block runs before the hand-off, so UniSdk receives the Intent with the caller's
    // setup already applied.
    block(intent)
    UniSdk.startActivityForUniMPTask(
        appId,
        intent
    )
}

//取最后一个 '/' 与最后一个 '.' 之间的部分，失败时返回空串
fun String?.getUniAppId(): String {
    return runCatching {
        // For example, "dir/abc.wgt" gives "abc". A null receiver gives "". With no '.', the end
        // index is -1, so substring throws and the result is "".
        this?.substring(this.lastIndexOf('/') + 1, this.lastIndexOf('.'))
    }.getOrNull() ?: ""
}

inline fun <reified T : FragmentActivity> FragmentActivity.startMPActivity(appId: String) {
    val intent = Intent(this, T::class.java)
    UniSdk.startActivityForUniMPTask(
        appId,
        intent
    )
}
