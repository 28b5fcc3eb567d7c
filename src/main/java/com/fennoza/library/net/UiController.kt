package com.fennoza.library.net

/**
 * ui控制类实体
 */
class UiController{
    /**
     * 标识是否显示加载视图
     */
    var isShowLoading = false
}
