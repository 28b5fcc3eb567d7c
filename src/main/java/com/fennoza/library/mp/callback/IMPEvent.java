/*
 * Declares string constants used as event keys; interface fields are implicitly public static
 * final.
 */
package com.fennoza.library.mp.callback;

/**
 * 描述：事件
 */

public interface IMPEvent {

    // 跳转原生页面
    String MP_JUMP_NATIVE_PAGE = "mp_jump_native_page";
    // 通知小程序数据
    String NATIVE_SHOW_MORE_MENU = "native_show_more_menu";
    String MP_MORE_MENU_DATA = "mp_more_menu_data";

}
