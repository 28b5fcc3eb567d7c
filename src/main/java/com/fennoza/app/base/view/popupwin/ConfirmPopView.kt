/*
 * Shows a centered confirm dialog with a title, a message and cancel and confirm buttons, built on
 * XPopup. The companion functions configure an XPopup builder and show a new instance that carries
 * the texts and callbacks. The stored fields must be set before onCreate, which copies them into
 * the layout views once. Clicks run the matching callback and then dismiss the dialog.
 * hideCancelView and setContent change the views after a 200 ms delay.
 */
package com.fennoza.app.base.view.popupwin

import android.content.Context
import android.view.View
import android.widget.TextView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.fennoza.library.xpopup.R

class ConfirmPopView(
    context: Context
) : CenterPopupView(context), View.OnClickListener {

    companion object {
        fun show(
            context: Context,
            title: String = "温馨提示",
            content: String,
            cancel: String = "取消",
            confirm: String = "确认",
            onCancel: ((view: View) -> Unit)? = null,
            onConfirm: ((view: View) -> Unit)? = null
        ): BasePopupView {
            // Keeps the builder defaults: focus is requested, an outside touch dismisses, there is
            // no blur, the navigation bar is shown and a confirm click dismisses.
            return showPopup(context, title, content, cancel, confirm, onCancel, onConfirm)
        }

        fun showPopup(
            context: Context,
            title: String = "温馨提示",
            content: String,
            cancel: String = "取消",
            confirm: String = "确认",
            onCancel: ((view: View) -> Unit)? = null,
            onConfirm: ((view: View) -> Unit)? = null,
            isRequestFocus: Boolean = true,
            dismissOnTouchOutside: Boolean = true,
            hasBlurBg: Boolean = false,
            hideNavBar: Boolean = false,
            clickAutoDismiss: Boolean = true
        ): BasePopupView {
            // Each call builds and shows a new popup that is destroyed on dismiss. The callbacks
            // are passed in constructor order, confirm before cancel, which differs from this
            // function's parameter order.
            return XPopup.Builder(context)
                .isDestroyOnDismiss(true)
                .hasStatusBar(true)
                .hasNavigationBar(!hideNavBar)
                .isRequestFocus(isRequestFocus)
                .dismissOnTouchOutside(dismissOnTouchOutside)
                .hasBlurBg(hasBlurBg)
                .isLightStatusBar(true)
                .asCustom(
                    ConfirmPopView(
                        context, title, content, cancel, confirm,
                        onConfirm, onCancel, clickAutoDismiss
                    )
                )
                .show()
        }
    }


    /**
     * These defaults apply only when the single-argument constructor is used without asConfirm.
     */
    private var mCancel: String = "取消"
    private var mConfirm: String = "确认"
    private var clickAutoDismiss: Boolean = true
    private var mTitle: String? = null
    private var mContent: String? = null
    private var mOnConfirm: ((view: View) -> Unit)? = null
    private var mOnCancel: ((view: View) -> Unit)? = null

    /**
     * Stores everything for onCreate. A null title or content leaves that text view empty.
     */
    constructor(
        context: Context,
        title: String?,
        content: String?,
        cancel: String = "取消",
        confirm: String = "确认",
        onConfirm: ((view: View) -> Unit)? = null,
        onCancel: ((view: View) -> Unit)? = null,
        clickAutoDismiss: Boolean = true
    ) : this(context) {
        this.mTitle = title
        this.mContent = content
        this.mOnConfirm = onConfirm
        this.mOnCancel = onCancel
        this.mCancel = cancel
        this.mConfirm = confirm
        this.clickAutoDismiss = clickAutoDismiss
    }

    /**
     * Set from outside. It is invoked from beforeDismiss on every dismissal path.
     */
    var onDismiss: (() -> Unit)? = null

    override fun getImplLayoutId() = R.layout.pop_confirm

    override fun onCreate() {
        super.onCreate()
        // The fields are read only here, so changing them after creation does not update the
        // views.
        findViewById<TextView>(R.id.tv_title).text = mTitle
        findViewById<TextView>(R.id.tv_content).text = mContent

        val tvCancel = findViewById<TextView>(R.id.tv_cancel)
        // An empty cancel string hides both the cancel button and its divider, which leaves a
        // single confirm button.
        tvCancel.visibility = if (mCancel.isNotEmpty()) View.VISIBLE else View.GONE
        tvCancel.text = mCancel

        val vLineVertical = findViewById<View>(R.id.v_line_vertical)
        vLineVertical.visibility = if (mCancel.isNotEmpty()) View.VISIBLE else View.GONE

        val tvConfirm = findViewById<TextView>(R.id.tv_confirm)
        tvConfirm.text = mConfirm
        tvConfirm.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
    }

    /**
     * In landscape the width is the screen height, the short side. In portrait it is 72% of the
     * width, for example 0.72 × 1080 = 777.6, truncated to 777.
     */
    override fun getPopupWidth(): Int {
        return if (XPopupUtils.isLandscape(context)) {
            XPopupUtils.getScreenHeight(context).toDouble()
        } else {
            0.72 * XPopupUtils.getScreenWidth(context)
        }.toInt()
    }

    /**
     * The callback runs before dismissal. A confirm click dismisses only when clickAutoDismiss is
     * true. Any other click, including a null view, always dismisses.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            R.id.tv_confirm -> mOnConfirm?.invoke(v!!)
            R.id.tv_cancel -> mOnCancel?.invoke(v!!)
        }

        if (id == R.id.tv_confirm) {
            if (clickAutoDismiss) dismiss()
        } else {
            dismiss()
        }
    }

    /**
     * Overwrites the texts and callbacks and returns this for chaining. It leaves clickAutoDismiss
     * unchanged and only has an effect if called before onCreate.
     */
    fun asConfirm(
        title: String = "温馨提示",
        content: String,
        cancel: String = "取消",
        confirm: String = "确认",
        onConfirm: ((view: View) -> Unit)?,
        onCancel: ((view: View) -> Unit)? = null
    ): ConfirmPopView {

        this.mTitle = title
        this.mContent = content
        this.mCancel = cancel
        this.mConfirm = confirm
        this.mOnConfirm = onConfirm
        this.mOnCancel = onCancel

        return this
    }

    /**
     * 隐藏取消按钮
     */
    fun hideCancelView(): ConfirmPopView {
        // The 200 ms delay lets this change land after onCreate has set the initial visibility,
        // when the popup is shown right after this call.
        postDelayed({
            findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
            findViewById<View>(R.id.v_line_vertical)?.visibility = View.GONE
        }, 200)
        return this
    }

    /**
     * 设置内容
     *
     * @param content 内容
     */
    fun setContent(content: String) {
        // Delayed for the same reason, so it overrides the content text that onCreate sets from
        // mContent.
        postDelayed({
            findViewById<TextView>(R.id.tv_content)?.text = content
        }, 200)
    }

    override fun beforeDismiss() {
        super.beforeDismiss()
        onDismiss?.invoke()
    }

    /**
     * Computed as 85% of the screen width, for example 1080 × 0.85 = 918.
     */
    override fun getMaxWidth() =
        (XPopupUtils.getScreenWidth(context) * 0.85f).toInt()

}
