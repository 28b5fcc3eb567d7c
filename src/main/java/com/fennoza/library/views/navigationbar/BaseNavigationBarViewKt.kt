/*
 * Extension helpers that resolve string and color resource ids into values. The View versions pass
 * through to the view's Context.
 */
@file:JvmName("BaseNavigationBarViewKt")

package com.fennoza.library.views.navigationbar

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

fun Context.text(@StringRes textRes:Int):String{
    return this.resources.getString(textRes)
}

fun View.text(@StringRes textRes:Int):String{
    return this.context.text(textRes)
}

/**
 * ContextCompat resolves the color correctly on older API levels too.
 */
fun Context.color(@ColorRes colorRes: Int):Int{
    return ContextCompat.getColor(this, colorRes)
}

fun View.color(@ColorRes colorRes: Int):Int{
    return this.context.color(colorRes)
}
