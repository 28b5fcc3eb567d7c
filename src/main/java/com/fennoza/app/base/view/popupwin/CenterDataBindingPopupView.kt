/*
 * A centered popup that binds its content with DataBinding. Its binding is nullable rather than
 * lateinit. It binds contentView directly in onCreate and passes the result to the delegate, even
 * when it is null. Subclasses choose the layout through getLayoutId and can let the popup widen to
 * the app width via isFullWidth.
 */
package com.fennoza.app.base.view.popupwin

import android.content.Context
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils

/**
 * desc   : 中间显示的弹窗,自带DataBinding实现
 */
@Suppress("UNCHECKED_CAST")
abstract class CenterDataBindingPopupView<DB : ViewDataBinding>(context: Context)
    : CenterPopupView(context), IDataBindingPopupView<DB> {

    /**
     * This stays null until onCreate, and also if contentView has no DataBinding layout.
     */
    var binding: DB? = null

    private val delegate = PopupViewDelegate<DB?>(this)

    override fun onCreate() {
        super.onCreate()
        binding = DataBindingUtil.bind(contentView)
        // The delegate is typed on DB? and receives the binding even when it is null.
        delegate.onCreate(binding)
    }

    override fun addClickViews(vararg views: View, block: (Int) -> Unit) =
        delegate.addClickViews(*views, block = { block(it) })

    override fun addClickIds(vararg ids: Int, block: (Int) -> Unit) =
        delegate.addClickIds(*ids, block = { block(it) })

    /**
     * An empty default, so subclasses need not override it.
     */
    override fun initListener(binding: DB) {}

    /**
     * 为true时，弹窗最大宽度默认为屏幕宽度
     */
    open fun isFullWidth(): Boolean = false

    override fun getImplLayoutId(): Int {
        return if (getLayoutId() > 0) getLayoutId() else super.getImplLayoutId()
    }

    /**
     * 弹窗布局id，大于0时作为getImplLayoutId()的返回值
     */
    abstract fun getLayoutId(): Int

    /**
     * With isFullWidth, a configured maxWidth of 0 means use the app width; any other configured
     * value is kept. Otherwise the library's maximum applies.
     */
    override fun getMaxWidth(): Int {
        return if (isFullWidth()) {
            if (popupInfo.maxWidth == 0) {
                XPopupUtils.getAppWidth(context)
            } else {
                popupInfo.maxWidth
            }
        } else {
            super.getMaxWidth()
        }
    }

}
