/*
 * Builds and shows XPopup dialogs with a shared default style, and keeps one loading dialog per
 * activity. Context.XPopup() is the base builder, with a light status bar, a black navigation bar
 * and no dismiss on outside touch. The popup builders other than createLoading start from it and
 * let an optional block change settings before asCustom. createLoading stores its view as a tag on
 * the activity's decor view under R.id.id_loading. showLoading and dismissLoading look it up
 * there, so the loading view is reused rather than rebuilt on each call.
 */
package com.fennoza.app.base.ext

import android.app.Activity
import android.content.Context
import android.graphics.Color
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.fennoza.library.xpopup.R

/**
 * XPopup Dialog的扩展函数及样式修改
 */

/**
 * # 支持context通过方法访问
 *
 * 重新创建一个新的[XPopup.Builder]
 *
 */
fun Context.XPopup(): XPopup.Builder {
    return XPopup.Builder(this).isLightStatusBar(true)
        .navigationBarColor(Color.BLACK)
        .dismissOnTouchOutside(false)
}

@Deprecated("过时", replaceWith = ReplaceWith("get()"))
inline fun <reified T : BasePopupView> Context.XPopup(
    popupView: T,
    noinline block: (XPopup.Builder.() -> Unit)? = null
): T {
    return XPopup().apply {
        block?.invoke(this)
    }.asCustom(popupView) as T
}

/**
 * # 支持context通过方法访问
 *
 * 重新创建一个新的[XPopup.Builder],并显示弹窗
 *
 * @param popupView 弹窗View
 * @param block builder构建方法
 */
@Deprecated("过时", replaceWith = ReplaceWith("showNow()"))
inline fun <reified T : BasePopupView> Context.XPopupNowShow(
    popupView: T,
    noinline block: (XPopup.Builder.() -> Unit)? = null
): T {
    return XPopup().apply {
        block?.invoke(this)
    }.asCustom(popupView).show() as T
}


/**
 * ##针对BasePopupView的扩展，支持自身调用
 *
 */
inline fun <reified T : BasePopupView> T.get(
    noinline block: (XPopup.Builder.() -> Unit)? = null
): T {
    return context.XPopup().apply {
        // The block runs after the defaults, so any setting it changes overrides them.
        block?.invoke(this)
    }.asCustom(this) as T
}

inline fun <reified T : BasePopupView> T.showNow(
    noinline block: (XPopup.Builder.() -> Unit)? = null
): T {
    return context.XPopup().apply {
        block?.invoke(this)
    }.asCustom(this).show() as T
}


/**
 * # 支持Activity请求LoadingPopupView
 *
 * 创建LoadingPopupView
 */
fun Activity.createLoading(title: String = ""): LoadingPopupView {
    return XPopup.Builder(this)
        .dismissOnBackPressed(true)
        .dismissOnTouchOutside(false)
        .hasNavigationBar(true)
        .navigationBarColor(Color.BLACK)
        .hasShadowBg(false)
        .borderRadius(25f)
        .asLoading(title).apply {
            // This tag is what lets showLoading reuse the view, and calling createLoading again
            // replaces the tag with the new view.
            window.decorView.setTag(R.id.id_loading, this)
        }
}

fun Activity.showLoading(title: String = "") {
    // Casting a missing null tag throws, and runCatching turns that into creating a new view. A
    // reused view that is not showing takes title before it shows again.
    runCatching { window.decorView.getTag(R.id.id_loading) as LoadingPopupView }.getOrNull()
        ?.apply {
            if (!this.isShow) this.setTitle(title).show()
        } ?: createLoading(title).show()
}

fun Activity.dismissLoading() {
    // The as? cast gives null for a missing tag, so dismissing before any loading view exists does
    // nothing.
    val loadingPopupView = window.decorView.getTag(R.id.id_loading) as? LoadingPopupView
    if (loadingPopupView != null) {
        // The title is cleared whether or not the view is showing, and showLoading sets a new one
        // before the next show.
        loadingPopupView.setTitle("")
        if (loadingPopupView.isShow) {
            loadingPopupView.dismiss()
        }
    }
}
