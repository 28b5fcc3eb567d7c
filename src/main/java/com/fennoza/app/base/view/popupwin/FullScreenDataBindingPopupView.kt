/*
 * Serves as a full-screen XPopup base whose layout is bound with data binding. The subclass
 * supplies the layout id. onCreate binds the inflated child and hands the binding to
 * PopupViewDelegate, which calls the subclass's initView and then initListener. The popup animates
 * with a scale and fade from the center.
 */
package com.fennoza.app.base.view.popupwin

import android.content.Context
import android.view.View

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.animator.ScaleAlphaAnimator
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.impl.FullScreenPopupView

abstract class FullScreenDataBindingPopupView<DB : ViewDataBinding>(context: Context) :
    FullScreenPopupView(context), IDataBindingPopupView<DB> {

    /**
     * Assigned only in onCreate, so check isInitDBinding before using it earlier.
     */
    lateinit var binding: DB

    private val delegate = PopupViewDelegate<DB>(this)

    override fun onCreate() {
        super.onCreate()
        // The first child of the container is the inflated layout. If there is no child, or bind
        // returns null, binding stays uninitialized and the init hooks never run.
        fullPopupContainer.getChildAt(0)?.let {
            DataBindingUtil.bind<DB>(it)?.apply {
                binding = this
                delegate.onCreate(binding)
            }
        }
    }

    override fun getImplLayoutId(): Int {
        return getPopLayoutId()
    }

    abstract fun getPopLayoutId(): Int

    fun isInitDBinding(): Boolean {
        return ::binding.isInitialized
    }

    override fun addClickViews(vararg views: View, block: (id: Int) -> Unit) {
        delegate.addClickViews(views = views) { block(it) }
    }

    override fun addClickIds(vararg ids: Int, block: (id: Int) -> Unit) {
        delegate.addClickIds(ids = ids) { block(it) }
    }

    override fun getPopupAnimator(): PopupAnimator? {
        return ScaleAlphaAnimator(
            popupContentView,
            animationDuration,
            PopupAnimation.ScaleAlphaFromCenter
        )
    }
}
