/*
 * Defines the contract that PopupViewDelegate calls on a popup: initView, then initListener, with
 * its binding.
 */
package com.fennoza.app.base.view.popupwin

import android.view.View

import androidx.databinding.ViewDataBinding

interface IDataBindingPopupView<DB : ViewDataBinding?> {

    fun initView(binding: DB)

    fun initListener(binding: DB)

    fun addClickViews(vararg views: View, block: (id: Int) -> Unit)

    fun addClickIds(vararg ids: Int, block: (id: Int) -> Unit)

}
