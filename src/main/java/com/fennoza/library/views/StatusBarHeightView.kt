/*
 * onMeasure ignores the height spec, so layout_height and vertical padding have no effect, and the
 * dimen is looked up again on every measure.
 */
package com.fennoza.library.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 高度等于状态栏高度的占位 View
 * The height comes from the platform dimen "status_bar_height"; it is 0 when the platform has
 * none. The width follows the layout params as usual.
 */
class StatusBarHeightView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val statusBarHeight: Int
        get() {
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width falls back to suggestedMinimumWidth, from minWidth or the background, when the
        // spec is unspecified.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            statusBarHeight
        )
    }
}
