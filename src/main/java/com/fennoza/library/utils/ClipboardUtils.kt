package com.fennoza.library.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {

    /**
     * clip文字或者其他到剪切板
     *
     * @param context
     * @param text
     */
    fun copyTextToClipboard(context: Context, text: String?, toast: String? = null) {
        // Null or empty text leaves the clipboard untouched and shows no toast.
        if (text != null && text.isNotEmpty()) {
            //获取剪贴板管理器
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            //创建普通字符型ClipData
            val clipData = ClipData.newPlainText(null, text)
            //将ClipData内容放到系统剪贴板里。
            clipboardManager.setPrimaryClip(clipData)
            // A non-null toast replaces the default success message.
            ToastUtils.show(toast ?: "复制成功")
        }
    }


    /**
     * 从剪贴板读内容
     *
     * @param context
     */
    fun pasteClipboard(context: Context): String {
        // Returns "" when there is no clipboard service, no clip, no items, or the first item has
        // no text. Only the first item is read.
        var content = ""
        //获取剪贴板管理器
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clipData = clipboardManager?.primaryClip
        if (clipData != null) {
            if (clipData.itemCount > 0) {
                // 从数据集中获取（粘贴）第一条文本数据
                val text = clipData.getItemAt(0).text
                if(text != null){
                    content = text.toString()
                }
            }
        }
        return content
    }
}
