package com.fennoza.mall.lib.ud.download

import com.fennoza.mall.lib.ud.DownloadBuilder
import com.fennoza.mall.lib.ud.ext.runOnUiThread
import java.util.Locale
import kotlin.properties.Delegates

/**
 * 下载状态信息类
 * @property downloadUrl String? 下载url
 * @property downloadPath String? 下载保存的路径
 * @property totalSize Long 下载总大小
 * @property error String? 错误信息
 * @property downloadSize Long 当前下载大小，并监听进度
 * @property percentInt Int 百分比By整数
 * @property percent Float 百分比By小数
 * @property isComplete Boolean 是否已完成
 * @property isError Boolean 是否出错
 * @property prevSize Long 用于做间隔进度监听的临时变量
 * @property downloadBuilder DownloadBuilder? 由于需要监听下载进度，需要提前引入，方便回调 利用
 */
class DownloadStatus {
    var downloadUrl: String? = null
    var downloadPath: String? = null
        get() = field?.trim()
    var totalSize: Long = 0L
    var error: String? = null
    /**
     * Progress callbacks are throttled: with intervalProgress 5 and totalSize 2000, one fires per
     * 100 bytes. A callback also fires when the value is set unchanged and at completion. A null
     * builder means a 1% step.
     */
    var downloadSize: Long by Delegates.observable(0L) { _, old, new ->
        //监听进度回调
        val step = (downloadBuilder?.intervalProgress
            ?: 1) * 0.01f * totalSize
        if (old == new || new - prevSize >= step || new == totalSize) {
            prevSize = new
            runOnUiThread {
                downloadBuilder?.progressCallback?.invoke(this)
            }
        }
    }
    val percentInt: Int
        get() = if (totalSize == 0L || downloadSize == 0L) 0 else (0.5f + downloadSize * 1.0f / totalSize * 100).toInt()
    val percent: Float
        get() = if (totalSize == 0L || downloadSize == 0L) 0f else (String.format(
            Locale.ROOT,
            "%.2f",
            downloadSize * 1.0f / totalSize * 100
        ).toFloatOrNull() ?: 0f)
    val isComplete: Boolean
        get() = downloadSize > 0 && downloadSize == totalSize
    /**
     * Negative sizes are used as the error marker, not the error string.
     */
    val isError: Boolean
        get() = downloadSize < 0 || totalSize < 0

    internal var prevSize: Long = 0
    internal var downloadBuilder: DownloadBuilder? = null
}
