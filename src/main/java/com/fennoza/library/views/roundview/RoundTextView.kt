/*
 * A TextView that carries a RoundViewDelegate bound to itself and adds no drawing of its own;
 * calls through the delegate replace its background.
 */
package com.fennoza.library.views.roundview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 圆角背景的 TextView，背景色与圆角通过 [delegate] 设置。
 * Usable from XML; until the delegate is used the view keeps the background given in XML.
 */
class RoundTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    val delegate = RoundViewDelegate(this)

}
