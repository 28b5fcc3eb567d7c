/*
 * Fixes the startup order for subclasses. The layout, when there is one, is set before initView,
 * so views can be looked up there. Observers are registered before initData, so any loading it
 * starts is already observed. As ILoading, showLoading goes through the overridable
 * displayLoading, while hideLoading and showEmptyLayout both dismiss the popup.
 */
package com.fennoza.merchant.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fennoza.app.base.ext.dismissLoading
import com.fennoza.library.net.ILoading
import com.fennoza.app.base.ext.showLoading as showLoadingPopup

/**
 * Activity 基类：onCreate 中设置布局（getLayoutId() 不为 0 时），
 * 再依次调用 initView、registerObserver、initListener、initData。
 * 作为 ILoading，register {}/observeState 的加载框由 displayLoading/hideLoading 显示与关闭。
 */
abstract class BaseActivity : AppCompatActivity(), ILoading {

    /**
     * 布局 id，0 表示不设置布局
     */
    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun registerObserver()

    abstract fun initListener()

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutId()
        if (layoutId != 0) {
            setContentView(layoutId)
        }
        initView()
        registerObserver()
        initListener()
        initData()
    }

    /**
     * 显示加载框
     */
    open fun displayLoading() {
        showLoadingPopup()
    }

    /**
     * 关闭加载框
     */
    override fun hideLoading() {
        dismissLoading()
    }

    /**
     * Goes through displayLoading, so a subclass override of it also covers loading that is
     * started through ILoading.
     */
    override fun showLoading() {
        displayLoading()
    }

    /**
     * 显示空布局（加载失败），关闭加载框
     */
    open fun showEmptyLayout(msg: String? = null) {
        dismissLoading()
    }
}
