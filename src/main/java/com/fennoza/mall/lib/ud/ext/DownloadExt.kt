/*
 * Helpers that download files or images and upload local files, with callbacks on the main thread.
 * downloadFiles runs the start callback and then downloadAll, which launches one coroutine per
 * builder, downloads each source through download, and reports the collected paths. taskMgr holds
 * the active scope for each builder until its batch finishes. Upload compresses images with Luban,
 * uploads every file through QiniuUtils, and reports the URLs once every upload has answered.
 */
package com.fennoza.mall.lib.ud.ext

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoza.library.file.FileUtils
import com.fennoza.library.utils.luban.Luban
import com.fennoza.mall.lib.ud.DownloadBuilder
import com.fennoza.mall.lib.ud.download.DownloadMgr
import com.fennoza.mall.lib.ud.upload.QiniuUtils
import com.fennoza.library.net.utils.LogUtils
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps each running DownloadBuilder to the MainScope that drives its batch; downloadAll adds the
 * entry and removes it when the batch ends.
 */
val taskMgr = ConcurrentHashMap<DownloadBuilder, CoroutineScope>()

fun downloadFiles(builder: DownloadBuilder) {
    runOnUiThread {
        builder.startCallback?.invoke()
        downloadAll(builder)
    }
}

fun FragmentActivity.downloadImages(
    base64: List<String>,
    success: (() -> Unit)? = null,
    start: (() -> Unit)? = null,
    finish: (() -> Unit)? = null
) {
    this.runOnUiThread {
        // Tied to lifecycleScope, so the work is cancelled when the activity's lifecycle is
        // destroyed; start, success and finish all run on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { start?.invoke() }
            DownloadMgr.downloadImages(base64)
            withContext(Dispatchers.Main) {
                success?.invoke()
                finish?.invoke()
            }
        }
    }
}

/**
 * Any exception thrown by block is caught by runCatching and discarded, so one failed download
 * does not fail its siblings; the child inherits the receiver's context.
 */
fun CoroutineScope.safeLaunch(block: () -> Unit): Job =
    launch {
        runCatching { block() }
    }

fun downloadAll(builder: DownloadBuilder) {
    LogUtils.d("downloadAll start source files = ${builder.sources}")
    // Blank sources are dropped and the order is reversed, so ["a", "", "b"] is processed as ["b",
    // "a"].
    val realSources = builder.sources.filter { it.isNotEmpty() }.reversed()
    LogUtils.d("downloadAll start real files = ${realSources}")

    // Synchronized because async downloads may add paths from several coroutines at once.
    val downloadedFiles = Collections.synchronizedList(arrayListOf<String>())
    val scope = MainScope()
    taskMgr[builder] = scope

    scope.launch(Dispatchers.IO) {
        val jobList = mutableListOf<Job>()
        // 开始下载
        realSources.forEach {
            if (builder.async) {
                // Launched as a child of the IO coroutine, so it runs on Dispatchers.IO.
                val job = safeLaunch { download(it, builder, downloadedFiles) }
                jobList.add(job)
            } else {
                download(it, builder, downloadedFiles)
            }
        }

        if (builder.async) {
            if (jobList.isNotEmpty()) {
                jobList.joinAll()
            }
        }

        withContext(Dispatchers.Main) {
            LogUtils.d("downloadAll all success = $downloadedFiles")
            // With no downloaded paths, errorCallback fires first and then completeCallback
            // receives the empty list.
            if (downloadedFiles.isNotEmpty()) {
                builder.completeCallback?.invoke(downloadedFiles)
            } else {
                builder.errorCallback?.invoke("下载失败")
                builder.completeCallback?.invoke(downloadedFiles)
            }
        }
        taskMgr.remove(builder)
    }
}

private fun download(
    url: String,
    builder: DownloadBuilder,
    downloadedFiles: MutableList<String>
) {
    DownloadMgr.downloadFile(url, builder) { status ->
        if (status.isComplete) {
            // A completed status without a path adds nothing to the result list.
            status.downloadPath?.let { path -> downloadedFiles.add(path) }
            LogUtils.d("downloadAll item success = ${status.downloadPath}")
        } else if (status.isError) {
            LogUtils.d(
                "downloadAll item fail = ${status.downloadPath}  ${status.error}"
            )
            runOnUiThread {
                builder.errorCallback?.invoke("下载失败：${status.downloadUrl}   ${status.error}")
            }
        }
    }
}

/**
 * description: 上传文件
 */
fun FragmentActivity.uploadFiles(
    files: List<String>,
    onResult: (List<String>) -> Unit,
    onStart: (() -> Unit)? = null,
    onFinish: (() -> Unit)? = null
) {
    onStart?.invoke()
    lifecycleScope.launch(Dispatchers.IO) {
        this@uploadFiles.uploadFilesOnWorkerThread(files, onResult)
        withContext(Dispatchers.Main) {
            onFinish?.invoke()
        }
    }
}

fun FragmentActivity.uploadFilesOnWorkerThread(
    files: List<String>,
    onResult: (List<String>) -> Unit
) {
    try {
        var fileList = mutableListOf<File>();
        // Non-image files are uploaded as they are and come first in fileList; images follow after
        // compression.
        fileList.addAll(files.filter { !FileUtils.isImage(it) }.map { File(it) })
        val images = files.filter { FileUtils.isImage(it) }
        if (images.isNotEmpty()) {
            // Compressed copies are written to the image cache dir; the filter is passed a test
            // for GIFs.
            val imageFiles = Luban.with(this)
                // 缩放图片上传
                .setTargetDir(FileUtils.getImageCacheDir().absolutePath)
                .filter { !FileUtils.isGif(it) }
                .load(images)
                .get()
            if (imageFiles != null) {
                fileList.addAll(imageFiles)
            }
        }
        val resultFiles = mutableListOf<String>()
        for (file in fileList) {
            QiniuUtils.uploadFile(file.path, null).subscribe { url, _ ->
                if (!url.isNullOrEmpty()) {
                    // Results are appended in the order the callbacks fire, which may differ from
                    // fileList order.
                    resultFiles.add(url)
                } else {
                    // 上传失败 暂时处理成空地址 以免出现少传的情况
                    resultFiles.add("")
                }
                // Failures are stored as empty strings so the count still reaches fileList.size;
                // for three files with one failure, ["u1", "", "u2"] is delivered as ["u1", "u2"].
                // An empty fileList never calls onResult.
                if (resultFiles.size == fileList.size) {
                    // 全部上传完了
                    this@uploadFilesOnWorkerThread.runOnUiThread {
                        onResult.invoke(resultFiles.filter { it.isNotEmpty() })
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
