/*
 * A popup anchored to another view that binds its inflated content with DataBinding. After the
 * library's onCreate, the first child of the attach container is bound, stored, and handed to the
 * shared delegate. Click registration is forwarded to that delegate. It uses a
 * scale-and-fade-from-center animator.
 */
package com.fennoza.app.base.view.popupwin

import android.content.Context
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.animator.ScaleAlphaAnimator
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.enums.PopupAnimation

/**
 * desc   : 依附于指定View显示的弹窗,自带DataBinding实现
 */
@Suppress("UNCHECKED_CAST")
abstract class AttachDataBindingPopupView<DB : ViewDataBinding>(context: Context)
    : AttachPopupView(context), IDataBindingPopupView<DB> {

    lateinit var binding: DB

    /**
     * Check this before reading binding, since the lateinit field stays unset when the container
     * has no child or binding fails.
     */
    val isInitDBinding get() = this::binding.isInitialized

    private val delegate = PopupViewDelegate<DB>(this)

    override fun onCreate() {
        super.onCreate()
        attachPopupContainer.getChildAt(0)?.let {
            val bind = DataBindingUtil.bind<DB>(it)
            // The delegate's onCreate runs only with a successful binding.
            if (bind != null) {
                binding = bind
                delegate.onCreate(binding)
            }
        }
    }

    abstract fun getPopLayoutId(): Int

    override fun addClickViews(vararg views: View, block: (Int) -> Unit) =
        delegate.addClickViews(*views, block = { block(it) })

    override fun addClickIds(vararg ids: Int, block: (Int) -> Unit) =
        delegate.addClickIds(*ids, block = { block(it) })

    override fun getPopupAnimator(): PopupAnimator =
        ScaleAlphaAnimator(popupContentView, getAnimationDuration(), PopupAnimation.ScaleAlphaFromCenter)

    /**
     * The library's layout id wins when positive; getPopLayoutId is the fallback.
     */
    override fun getImplLayoutId(): Int = if (super.getImplLayoutId() > 0) super.getImplLayoutId() else getPopLayoutId()


}
