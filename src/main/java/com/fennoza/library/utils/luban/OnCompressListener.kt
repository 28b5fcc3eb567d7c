package com.fennoza.library.utils.luban

import java.io.File

/**
 * 图片压缩回调，[Luban.launch] 时在主线程回调，[Luban.launchSync] 时在调用线程回调
 */
interface OnCompressListener {
    /**
     * 开始压缩，每次 launch 回调一次
     */
    fun onStart()

    /**
     * 压缩完成，每个文件回调一次；无需压缩的文件原样返回
     */
    fun onSuccess(file: File)

    /**
     * 压缩失败，每个失败的文件回调一次
     */
    fun onError(e: Throwable)
}
