/*
 * Collects download URLs and options through chained setters that each return the same builder,
 * then download() hands the whole builder to downloadFiles, which reads the internal fields and
 * callbacks. Callbacks are only stored here, so they must be set before download() to take effect.
 * The builder itself serves as the task key: cancel() passes it to UploadInitializer, which stops
 * and removes that builder's task. When built with an activity, it observes that activity's
 * lifecycle so destruction cancels the task automatically.
 */
package com.fennoza.mall.lib.ud

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fennoza.mall.lib.ud.download.DownloadStatus
import com.fennoza.mall.lib.ud.ext.downloadFiles

/**
 * description: 下载适配器
 */
class DownloadBuilder(activity: FragmentActivity? = null) : DefaultLifecycleObserver {

    //下载地址的集合
    internal val sources = mutableListOf<String>()

    //当前是否正在下载任务
    private var isTaskRunning = false

    //如果本地存在，是否使用本地文件，true: 使用已缓存在本地的文件；false: 需要重新下载覆盖
    internal var isUseCache = false

    //是否按照文件的md5进行重命名
    internal var fileRenameMd5 = false

    //指定的存储的目录
    internal var fileTargetDir: String? = null

    //异步/同步下载
    internal var async = false

    //下载回调完成监听
    internal var completeCallback: ((List<String>) -> Unit)? = null

    //下载回调开始监听
    internal var startCallback: (() -> Unit)? = null

    //下载进度回调
    internal var progressCallback: ((DownloadStatus) -> Unit)? = null

    //下载进度如果有值时，间隔多少回调一次进度
    internal var intervalProgress: Int = 1

    //下载异常回调监听
    internal var errorCallback: ((String?) -> Unit)? = null

    /**
     * With a null activity no observer is added, so the task is stopped only through
     * UploadInitializer.cancel or cancelAll.
     */
    init {
        activity?.lifecycle?.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // The flag is cleared before cancelling, so after destruction a later download() call is
        // no longer blocked.
        isTaskRunning = false
        cancel()
    }

    /**
     * 添加下载文件链接（可多文件）
     */
    fun setUrl(vararg urls: String): DownloadBuilder {
        // URLs are appended, not replaced, so repeated setUrl calls accumulate and duplicates are
        // kept.
        sources.addAll(urls)
        return this
    }

    /**
     * 添加下载文件链接（可多文件）
     */
    fun setUrl(urls: MutableList<String>): DownloadBuilder {
        // The list's elements are copied into sources, so later changes to the caller's list do
        // not affect this builder.
        sources.addAll(urls)
        return this
    }

    /**
     * 是否使用本地文件
     */
    fun useCache(cache: Boolean): DownloadBuilder {
        isUseCache = cache
        return this
    }

    /**
     * 是否按照文件的md5进行重命名
     */
    fun fileRenameMd5(rename: Boolean): DownloadBuilder {
        fileRenameMd5 = rename
        return this
    }

    /**
     * 设置存储目录,以 / 分割
     * 例如
     * 存在child1文件下: "child1"
     * 存在child1文件的child2下: "child1/child2"
     */
    fun setFileTargetDir(dirName: String): DownloadBuilder {
        fileTargetDir = dirName
        return this
    }

    /**
     * 异步/同步下载
     */
    fun setAsync(async: Boolean): DownloadBuilder {
        this.async = async
        return this
    }

    /**
     * 下载进度间隔值，取值为 [1,100]，默认为1
     */
    fun setIntervalProgress(interval: Int): DownloadBuilder {
        // Values outside the range are clamped: 0 becomes 1, 150 becomes 100, and 37 stays 37.
        var clamped = interval
        if (interval < 1) clamped = 1
        if (interval > 100) clamped = 100
        intervalProgress = clamped
        return this
    }

    /**
     * 开始回调监听
     */
    fun onStart(callback: (() -> Unit)? = null): DownloadBuilder {
        startCallback = callback
        return this
    }

    /**
     * 所有文件下载完成回调监听
     */
    fun onComplete(callback: ((List<String>) -> Unit)? = null): DownloadBuilder {
        completeCallback = callback
        return this
    }

    /**
     * 下载进度回调监听
     */
    fun onProgress(callback: ((DownloadStatus) -> Unit)? = null): DownloadBuilder {
        progressCallback = callback
        return this
    }

    /**
     * 下载异常回调
     */
    fun onError(callback: ((String?) -> Unit)? = null): DownloadBuilder {
        errorCallback = callback
        return this
    }

    /**
     * 取消下载
     */
    private fun cancel() {
        // The builder instance is the key, so only the task started by this builder is affected.
        UploadInitializer.cancel(this)
    }

    /**
     * 开启下载文件任务
     */
    fun download() {
        // Once a download has started, further calls do nothing; within this class only onDestroy
        // resets the flag.
        if (isTaskRunning) return
        downloadFiles(this)
        // The flag is set after downloadFiles returns.
        isTaskRunning = true
    }
}
