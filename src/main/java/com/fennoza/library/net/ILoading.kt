/*
 * A two-method contract for showing and hiding a loading dialog.
 */
package com.fennoza.library.net

interface ILoading {

    //加载对话框
    fun showLoading()

    //隐藏对话框
    fun hideLoading()

}
