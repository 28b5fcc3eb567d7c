/*
 * Gives any BasePopupView data binding support. On a non-null binding, onCreate calls the popup's
 * initView and then initListener. The click helpers forward view ids to one callback.
 */
package com.fennoza.app.base.view.popupwin

import android.view.View

import androidx.databinding.ViewDataBinding

import com.lxj.xpopup.core.BasePopupView

/**
 * 让PopupView实现能够有DataBinding
 */
class PopupViewDelegate<DB : ViewDataBinding?>(private val popupView: BasePopupView) {

    fun onCreate(binding: DB) {
        binding?.let {
            // Fails fast when the popup does not implement the interface, because its hooks could
            // not be called.
            if (popupView !is IDataBindingPopupView<*>) {
                throw IllegalArgumentException("PopupView需要实现IDataBindingPopupView接口")
            }
            (popupView as IDataBindingPopupView<DB>).apply {
                initView(binding)
                initListener(binding)
            }
        }
    }

    fun addClickViews(vararg views: View, block: (id: Int) -> Unit) {
        views.forEach {
            it.setOnClickListener { v ->
                block(v.id)
            }
        }
    }

    /**
     * Each id is looked up inside the popup, so this must run after the layout exists. The
     * callback receives the requested id.
     */
    fun addClickIds(vararg ids: Int, block: (id: Int) -> Unit) {
        ids.forEach {
            popupView.findViewById<View>(it).setOnClickListener { _ ->
                block(it)
            }
        }
    }

}
