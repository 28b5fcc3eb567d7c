/*
 * Holds the process-wide upload and download settings: the debug flag, one shared QiniuConfig
 * filled in by init, and the upload token stored on QiniuUtils. It also controls the coroutine
 * scopes kept in taskMgr, keyed by DownloadBuilder, cancelling them one at a time or all together
 * and reporting whether one still has children. init should run before config() is read, because
 * init is what sets baseUrl.
 */
package com.fennoza.mall.lib.ud

import com.fennoza.mall.lib.ud.ext.taskMgr
import com.fennoza.mall.lib.ud.upload.QiniuConfig
import com.fennoza.mall.lib.ud.upload.QiniuUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job

object UploadInitializer {
    // 临时token
    internal var mGetQiNiuTokenInvoke: ((Boolean) -> String)? = null
    internal var mSetQiNiuTokenInvoke: ((Boolean, String) -> Unit)? = null

    /**
     * Remains true until init sets it.
     */
    internal var isDebug: Boolean = true
        private set

    /**
     * A single instance; init mutates it in place and config() returns this same object.
     */
    private val config = QiniuConfig()

    /**
     * 初始化基本参数
     * @param baseUrl String
     * @param isDebug Boolean
     * @param block Function1<QiniuConfig, Unit>?
     */
    fun init(baseUrl: String, isDebug: Boolean, block: ((QiniuConfig) -> Unit)? = null) {
        this.isDebug = isDebug
        config.baseUrl = baseUrl
        // The block runs after baseUrl is assigned, so it can read or override it.
        block?.invoke(config)
    }

    @Deprecated("不使用")
    fun getQiNiuToken(invoke: ((Boolean) -> String)) {
        mGetQiNiuTokenInvoke = invoke
    }

    @Deprecated("不使用", ReplaceWith("setQiniuToken"))
    fun setQiNiuToken(invoke: ((Boolean, String) -> Unit)) {
        mSetQiNiuTokenInvoke = invoke
    }

    internal fun config(): QiniuConfig = config

    /**
     * 中断具体队列
     * @param key DownloadBuilder
     */
    fun cancel(key: DownloadBuilder) {
        // An unknown key does nothing; a known key is removed even if its scope is already
        // inactive.
        if (taskMgr.containsKey(key)) {
            taskMgr[key]?.takeIf { it.isActive }?.cancel()
            taskMgr.remove(key)
        }
    }

    /**
     * 取消全部任务
     */
    fun cancelAll() {
        // Iterating over a snapshot lets cancel remove entries without changing the collection
        // being looped over.
        taskMgr.toList().forEach {
            cancel(it.first)
        }
    }

    /**
     * 返回当前是否正在下载中
     * @param key DownloadBuilder
     * @return Boolean
     */
    fun isRunning(key: DownloadBuilder): Boolean {
        val download = taskMgr[key]
        return download?.takeIf {
            // Returns false when there is no entry or no child jobs; a child is excluded only when
            // it is both completed and cancelled.
            it.coroutineContext.job.children.filter { job ->
                !(job.isCompleted && job.isCancelled)
            }.any()
        } != null
    }

    //上传七牛云进行token赋值
    fun setQiniuToken(token: String) {
        // Each call replaces the previously stored token.
        QiniuUtils.qiniuToken = token
    }
}
