/*
 * A positioned popup that binds its content with DataBinding. PositionPopupView's container field
 * is not reachable directly, so onCreate reads it by reflection after the library's onCreate. It
 * then binds the container's first child and gives the binding to the shared delegate. The click
 * helpers forward to that delegate.
 */
package com.fennoza.app.base.view.popupwin

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lxj.xpopup.core.PositionPopupView

/**
 * desc   : 通用类型的弹窗,自带DataBinding实现
 */
@Suppress("UNCHECKED_CAST")
abstract class CommonDataBindingPopupView<DB : ViewDataBinding>(context: Context)
    : PositionPopupView(context), IDataBindingPopupView<DB> {

    lateinit var binding: DB

    val isInitDBinding get() = this::binding.isInitialized

    private val delegate = PopupViewDelegate<DB>(this)

    override fun onCreate() {
        super.onCreate()
        // 通过反射取得PositionPopupView中的positionPopupContainer
        val type = javaClass.superclass.superclass
        val field = type.getDeclaredField("positionPopupContainer")
        field.isAccessible = true
        val container = field[this]
        (container as? FrameLayout)?.getChildAt(0)?.let {
            val bind = DataBindingUtil.bind<DB>(it)
            if (bind != null) {
                binding = bind
                delegate.onCreate(binding)
            }
        }
    }

    override fun getImplLayoutId(): Int {
        // Only exactly 0 falls back to the library's id; any other value, including a negative
        // one, is returned as the layout id.
        return if (getLayoutId() == 0) {
            super.getImplLayoutId()
        } else {
            getLayoutId()
        }
    }

    abstract fun getLayoutId(): Int

    override fun addClickViews(vararg views: View, block: (Int) -> Unit) =
        delegate.addClickViews(*views, block = { block(it) })

    override fun addClickIds(vararg ids: Int, block: (Int) -> Unit) =
        delegate.addClickIds(*ids, block = { block(it) })


}
