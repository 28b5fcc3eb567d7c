/*
 * Keeps the last color and radius and builds a fresh rectangular GradientDrawable from both on
 * each setter, so changing one keeps the other's earlier value.
 */
package com.fennoza.library.views.roundview

import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * 圆角背景代理：按背景色与圆角半径给 [view] 生成 [GradientDrawable] 背景。
 * Each setter redraws the background at once, replacing whatever background the view had.
 */
class RoundViewDelegate(private val view: View) {

    /** 背景色 (color int) */
    private var color: Int = 0

    /** 圆角半径 (px) */
    private var radius: Float = 0f

    /**
     * 设置背景色
     * @param color color int, e.g. Color.WHITE
     */
    fun setBackgroundColor(color: Int) {
        this.color = color
        applyBackground()
    }

    /**
     * 设置圆角半径
     * @param radius 单位 dp, converted with the view's display density
     */
    fun setCornerRadius(radius: Int) {
        // 8 dp at density 2.0 gives a 16 px radius.
        this.radius = radius * view.resources.displayMetrics.density
        applyBackground()
    }

    private fun applyBackground() {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // Before setBackgroundColor is called, color is 0, which is fully transparent.
        drawable.setColor(color)
        drawable.cornerRadius = radius
        view.background = drawable
    }
}
