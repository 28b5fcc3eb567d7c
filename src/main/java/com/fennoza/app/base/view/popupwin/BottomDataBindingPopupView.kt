/*
 * A popup shown from the bottom that binds its content with DataBinding. After the library's
 * onCreate, the first child of the bottom container is bound, stored, and passed to the shared
 * delegate. Click registration goes through that same delegate.
 */
package com.fennoza.app.base.view.popupwin

import android.content.Context
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lxj.xpopup.core.BottomPopupView

/**
 * desc   : 从底部显示的弹窗,自带DataBinding实现
 */
@Suppress("UNCHECKED_CAST")
abstract class BottomDataBindingPopupView<DB : ViewDataBinding>(context: Context)
    : BottomPopupView(context), IDataBindingPopupView<DB> {

    lateinit var binding: DB

    /**
     * Reading binding before a successful bind throws, so callers can test this first.
     */
    val isInitDBinding get() = this::binding.isInitialized

    private val delegate = PopupViewDelegate<DB>(this)

    override fun onCreate() {
        super.onCreate()
        bottomPopupContainer.getChildAt(0)?.let {
            val bind = DataBindingUtil.bind<DB>(it)
            if (bind != null) {
                binding = bind
                delegate.onCreate(binding)
            }
        }
    }

    override fun addClickViews(vararg views: View, block: (Int) -> Unit) =
        delegate.addClickViews(*views, block = { block(it) })

    override fun addClickIds(vararg ids: Int, block: (Int) -> Unit) =
        delegate.addClickIds(*ids, block = { block(it) })

    /**
     * Unlike the attach popup, the subclass's getLayoutId takes precedence when positive, and the
     * library's id is the fallback.
     */
    override fun getImplLayoutId(): Int {
        return if (getLayoutId() > 0) getLayoutId() else super.getImplLayoutId()
    }

    abstract fun getLayoutId(): Int

}
