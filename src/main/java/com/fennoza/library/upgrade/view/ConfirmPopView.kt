/*
 * Shows a centered confirm dialog on XPopup with a title, content, an optional cancel button and a
 * confirm button. The secondary constructor or asConfirm stores text and callbacks in fields, and
 * onCreate copies them into the inflated layout, so they must be set before the popup is created.
 * A click runs the matching callback and may then dismiss the dialog; beforeDismiss fires
 * onDismiss. The companion showPopup builds and shows an instance in one call.
 */
package com.fennoza.library.upgrade.view

import android.content.Context
import android.view.View
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.fennoza.library.upgrade.R

class ConfirmPopView(context: Context) :
    CenterPopupView(context),
    View.OnClickListener {

    private var mTitle: String? = null
    private var mContent: String? = null
    private var mCancel: String = "取消"
    private var mConfirm: String = "确认"
    /**
     * Applies only to confirm; the cancel button always dismisses.
     */
    private var clickAutoDismiss = true //点击确认后是否自动关闭窗口
    /**
     * The callbacks' return values are ignored; only their side effects matter.
     */
    private var mOnConfirm: ((View) -> Unit?)? = null
    private var mOnCancel: ((View) -> Unit?)? = null
    /**
     * Called from beforeDismiss on every dismissal, whatever caused it.
     */
    var onDismiss: (() -> Unit?)? = null//销毁时


    /**
     * 参数构造器
     * @param context
     * @param title 标题
     * @param content 内容
     * @param cancel 取消
     * @param confirm 确认
     * @param onConfirm 点击确认回调
     * @param onCancel 点击取消回调
     * @param clickAutoDismiss 点击确认后是否自动关闭窗口
     */
    constructor(
        context: Context,
        title: String?,
        content: String?,
        cancel: String = "取消",
        confirm: String = "确认",
        onConfirm: ((View) -> Unit?)? = null,
        onCancel: ((View) -> Unit?)? = null,
        clickAutoDismiss: Boolean = true,
    ) : this(context) {
        // These fields are read only in onCreate, so values set here reach the layout when the
        // popup is first created.
        this.mTitle = title
        this.mContent = content
        this.mOnConfirm = onConfirm
        this.mOnCancel = onCancel
        this.mCancel = cancel
        this.mConfirm = confirm
        this.clickAutoDismiss = clickAutoDismiss
    }

    override fun getImplLayoutId(): Int {
        return R.layout.upgrage_layout_pop_confirm
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_title).text = mTitle
        findViewById<TextView>(R.id.tv_content).text = mContent
        findViewById<TextView>(R.id.tv_cancel).apply {
            // An empty cancel string hides both the cancel button and the divider, for example
            // cancel = "" leaves only the confirm button.
            visibility = if (mCancel.isNotEmpty()) VISIBLE else GONE
            text = mCancel
        }
        findViewById<View>(R.id.v_line_vertical).apply {
            visibility = if (mCancel.isNotEmpty()) VISIBLE else GONE
        }
        findViewById<TextView>(R.id.tv_confirm).apply {
            text = mConfirm
        }
        // Both buttons share this listener, and onClick tells them apart by view id.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
    }


    override fun getPopupWidth(): Int {
        // Landscape uses the screen height as the width; portrait uses 72% of the screen width, so
        // a width of 1080 gives (0.72 * 1080).toInt() = 777.
        return if (XPopupUtils.isLandscape(context)) XPopupUtils.getScreenHeight(context) else (0.72 * XPopupUtils.getScreenWidth(
            context
        )).toInt()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The callback runs before any dismissal below, so it still sees the dialog as shown.
            R.id.tv_confirm -> mOnConfirm?.invoke(v)
            R.id.tv_cancel -> mOnCancel?.invoke(v)
        }
        // Confirm dismisses only when clickAutoDismiss is true; any other click, including a null
        // view, dismisses.
        if (v?.id == R.id.tv_confirm) {
            if (clickAutoDismiss)
                dismiss()
        } else dismiss()
    }


    /**
     * Overwrites the stored text and callbacks but leaves clickAutoDismiss unchanged. It only
     * takes effect if called before onCreate binds the views.
     */
    fun asConfirm(
        title: String = "温馨提示",
        content: String,
        cancel: String = "取消",
        confirm: String = "确认",
        onConfirm: ((View) -> Unit?)?,
        onCancel: ((View) -> Unit?)? = null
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
        // Applied 200 ms later; the ?. skips a view that findViewById does not find.
        this.postDelayed(Runnable {
            findViewById<TextView>(R.id.tv_cancel)?.visibility = GONE
            findViewById<View>(R.id.v_line_vertical)?.visibility = GONE
        }, 200)
        return this
    }


    /**
     * 修改文本
     */
    fun setContent(content: String) {
        // Like hideCancelView, the text is set 200 ms later, but this method returns nothing, so
        // it cannot be chained.
        this.postDelayed(Runnable {
            findViewById<TextView>(R.id.tv_content)?.text = content
        }, 200)

    }

    override fun beforeDismiss() {
        super.beforeDismiss()
        // Runs after the base class's own pre-dismiss work.
        this.onDismiss?.invoke()
    }

    override fun getMaxWidth(): Int {
        // Caps the width at 85% of the screen width; in portrait this is above the 72% returned by
        // getPopupWidth.
        return (XPopupUtils.getScreenWidth(context) * 0.85f).toInt()
    }

    companion object {

        fun show(
            context: Context,
            title: String = "温馨提示",
            content: String,
            cancel: String = "取消",
            confirm: String = "确认",
            onCancel: ((View) -> Unit?)? = null,
            onConfirm: ((View) -> Unit?)? = null,
        ): BasePopupView {
            // Forwards to showPopup, which fills in its defaults for focus, outside touch, blur,
            // navigation bar and auto-dismiss.
            return showPopup(
                context = context,
                title = title,
                content = content,
                cancel = cancel,
                confirm = confirm,
                onCancel = onCancel,
                onConfirm = onConfirm
            )
        }

        fun showPopup(
            context: Context,
            title: String = "温馨提示",
            content: String,
            cancel: String = "取消",
            confirm: String = "确认",
            onCancel: ((View) -> Unit?)? = null,
            onConfirm: ((View) -> Unit?)? = null,
            isRequestFocus: Boolean = true, //是否请求EditText焦点
            dismissOnTouchOutside: Boolean = true,//是否点击外部区域直接关闭窗口
            hasBlurBg: Boolean = false,
            hideNavBar: Boolean = false,
            clickAutoDismiss: Boolean = true //点击确认后是否自动关闭窗口
        ): BasePopupView {
            // Destroys the popup on dismiss, keeps the status bar, and keeps the navigation bar
            // unless hideNavBar is set. It returns the popup that is already showing, so callers
            // can dismiss it later.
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
                        context = context,
                        title = title,
                        content = content,
                        cancel = cancel,
                        confirm = confirm,
                        onConfirm = onConfirm,
                        onCancel = onCancel,
                        clickAutoDismiss = clickAutoDismiss
                    )
                )
                .show()

        }
    }


}
