/*
 * Downloads remote files, or copies local paths, into app cache or private directories, and
 * reports progress through DownloadStatus callbacks; it also saves base64 images to the album. A
 * shared downloadingList of URLs marks downloads in flight. The public entry points add a URL
 * before streaming starts, and the private download, or a wrapper listener, removes it when the
 * download ends. The builder and lambda overloads call the private download on the caller's
 * thread, where execute() blocks. The DownloadListener overloads either stream on an RxJava io
 * scheduler or delegate to one that does. On failure both sizes are set to -1.
 */
package com.fennoza.mall.lib.ud.download

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.fennoza.library.file.FileUtils
import com.fennoza.library.file.closeQuietly
import com.fennoza.library.file.saveToAlbum
import com.fennoza.mall.lib.ud.DownloadBuilder
import com.fennoza.mall.lib.ud.UploadInitializer
import com.fennoza.mall.lib.ud.ext.copyToAlbum
import com.fennoza.mall.lib.ud.ext.runOnUiThread
import com.fennoza.mall.lib.ud.net.YiNet
import com.fennoza.mall.lib.ud.net.api.DownloadService
import com.fennoza.mall.lib.ud.upload.QiniuUtils
import com.fennoza.library.utils.HttpUtils
import com.fennoza.library.net.utils.LogUtils
import com.fennoza.library.utils.MD5Util

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Suppresses the lint warning for subscribe() calls whose Disposable is dropped, as in the two
 * Single-based downloads below.
 */
@SuppressLint("CheckResult")
object DownloadMgr {

    /**
     * URLs currently marked as downloading, touched from caller, io and UI threads.
     * CopyOnWriteArrayList tolerates those concurrent reads and writes, and the lazy delegate
     * creates the list on first use.
     */
    private val downloadingList by lazy { CopyOnWriteArrayList<String>() }
    /**
     * Default subdirectory for the cache dirs and the album folder, and the fallback when a
     * builder has no fileTargetDir.
     */
    private var dirName = "ydj"

    private fun createApi(): DownloadService = YiNet.downloadService

    /**
     * 下载音频文件
     *
     * @param url 下载地址
     * @param fileName 文件名，不显式传递，会使用url计算出fileName
     * @param isPrivate 是否私密空间
     * @return 返回下载结果 filePath 成功时为path 失败时为null
     */
    @Deprecated("过期", replaceWith = ReplaceWith("DownloadBuilder#download"))
    fun downloadAudio(url: String, fileName: String? = null, isPrivate: Boolean = false): String? {
        // Without an explicit name, QiniuUtils derives one from the url, so the same url
        // overwrites the same cache file.
        val audioFileName = fileName ?: QiniuUtils.getFileName(url)
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        val file = File(FileUtils.getAudioCacheDir(), audioFileName)
        try {
            // execute() blocks until the response arrives, so the whole copy runs on the caller's
            // thread.
            val response = createApi().downloadAudio(url).execute()
            // A null body returns null before any file is opened; the finally block still runs
            // with nothing to close.
            inputStream = response.body()?.byteStream() ?: return null
            outputStream = FileOutputStream(file)
            val buffer = ByteArray(2048)
            var length: Int = inputStream.read(buffer)
            while (length != -1) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            outputStream.flush()
            return file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            // Removes the partly written file so a failed call leaves no truncated audio at the
            // cache path.
            FileUtils.deleteFile(file)
            return null
        } finally {
            inputStream?.closeQuietly()
            outputStream?.closeQuietly()
        }
    }

    /**
     * 下载imageUrl
     *
     * @param url 待下载ImageUrl
     * @param isReuse 是否重用,默认true-为true则表示如果该url已缓存到本地，则获取本地uri-----为false则每次都会重新请求网络获取该fileUrl
     */
    @Deprecated("过期", replaceWith = ReplaceWith("DownloadBuilder#download"))
    fun downloadFile(url: String, isReuse: Boolean = true, listener: DownloadListener?) {
        // A repeat call for a URL that is still marked returns without calling the listener and
        // clears the mark on the UI thread, so the call after that starts a new download.
        if (downloadingList.contains(url)) {
            runOnUiThread {
                downloadingList.remove(url)
            }
            return
        }
        val videoCacheDir = FileUtils.getVideoCacheDir(dirName)
        // The MD5 of the url plus its extension gives the same file name for the same url, which
        // is what lets the reuse check below find an earlier download.
        val saveName = MD5Util.str(url) + FileUtils.getExtension(url)
        val file = File(videoCacheDir, saveName)
        // A cached hit is reported as 100 of 100, so it reads as complete without touching the
        // network.
        if (isReuse && FileUtils.fileExists(file)) {
            runOnUiThread {
                val downloadStatus = DownloadStatus().apply {
                    totalSize = 100
                    downloadSize = 100
                    downloadPath = file.path
                }
                listener?.onChange(downloadStatus)
            }
            downloadingList.remove(url)
            return
        }
        // With reuse off, the old file is deleted so the new download writes a fresh one.
        if (!isReuse && FileUtils.fileExists(file)) {
            FileUtils.deleteFile(file)
        }
        // The URL is marked before streaming; the wrapper listener below removes the mark on error
        // or completion.
        downloadingList.add(url)
        downloadFile(
            url = url,
            saveName = saveName,
            parent = videoCacheDir,
            listener = object : DownloadListener {
                override fun onChange(status: DownloadStatus) {
                    when {
                        status.isError -> {
                            downloadingList.remove(url)
                            LogUtils.d("downloadImgFile fail")
                            runOnUiThread {
                                listener?.onChange(status)
                            }
                        }
                        status.isComplete -> {
                            downloadingList.remove(url)
                            LogUtils.d("downloadImgFile success")
                            // The finished file is copied into the album under dirName before the
                            // caller hears of completion.
                            status.downloadPath?.let { it.copyToAlbum(FileUtils.app!!, dirName) }
                            runOnUiThread {
                                listener?.onChange(status)
                            }
                        }
                        else -> {
                            // Intermediate progress is only logged and is never passed to the
                            // caller's listener.
                            LogUtils.d("downloadImgFile ing...")
                        }
                    }
                }
            },
        )
    }

    /**
     * 下载imageUrl
     *
     * @param url 待下载ImageUrl
     * @param isReuse 是否重用,默认true-为true则表示如果该url已缓存到本地，则获取本地uri-----为false则每次都会重新请求网络获取该fileUrl
     */
    @Deprecated("过期")
    fun downloadFile(url: String, isReuse: Boolean = true, listener: ((downloadStatus: DownloadStatus) -> Unit)) {
        // This overload has the same duplicate guard but no UI thread hop: the listener runs on
        // whatever thread calls this.
        if (downloadingList.contains(url)) {
            downloadingList.remove(url)
            return
        }
        val imageCacheDir = FileUtils.getImageCacheDir(dirName)
        val saveName = MD5Util.str(url) + FileUtils.getExtension(url)
        val file = File(imageCacheDir, saveName)
        if (isReuse && FileUtils.fileExists(file)) {
            val downloadStatus = DownloadStatus().apply {
                totalSize = 100
                downloadSize = 100
                downloadPath = file.path
            }
            listener.invoke(downloadStatus)
            downloadingList.remove(url)
            return
        }
        if (!isReuse && FileUtils.fileExists(file)) {
            FileUtils.deleteFile(file)
        }
        downloadingList.add(url)
        // Runs synchronously on the calling thread; download clears the mark in its finally block.
        download(url, saveName, imageCacheDir, listener = listener)
    }

    fun downloadFile(url: String, builder: DownloadBuilder, listener: ((downloadStatus: DownloadStatus) -> Unit)) {
        if (downloadingList.contains(url)) {
            downloadingList.remove(url)
            return
        }
        // This local dirName shadows the field: the builder's fileTargetDir wins, and it is
        // trimmed before the directory is resolved.
        val dirName = (builder.fileTargetDir ?: dirName).trim()
        val targetDir = FileUtils.getAppInternalPrivateFilesDir(dirName)
        val saveName: String
        // An MD5 name is stable per url, so a cached copy can be found. Otherwise, video and image
        // urls get a timestamped name such as video_<millis>.mp4, and other urls keep their own
        // file name.
        val file = if (builder.fileRenameMd5) {
            saveName = MD5Util.str(url) + FileUtils.getExtension(url)
            File(targetDir, saveName)
        } else {
            saveName = if (FileUtils.isVideoFile(url)) {
                "video_${System.currentTimeMillis()}.mp4"
            } else if (FileUtils.isImage(url)) {
                "image_${System.currentTimeMillis()}.jpg"
            } else {
                FileUtils.getFileName(url)
            }
            File(targetDir, saveName)
        }
        // If the file already exists, isUseCache returns it as complete; otherwise the file is
        // deleted and downloaded again.
        if (FileUtils.fileExists(file)) {
            if (builder.isUseCache) {
                val downloadStatus = DownloadStatus().apply {
                    totalSize = 100
                    downloadSize = 100
                    downloadPath = file.path
                    downloadBuilder = builder
                }
                listener.invoke(downloadStatus)
                downloadingList.remove(url)
                return
            } else {
                FileUtils.deleteFile(file)
            }
        }
        downloadingList.add(url)
        // The name is trimmed here, after the existence check used the untrimmed name.
        download(url, saveName.trim(), targetDir, builder, listener)
    }

    /**
     * Shared by the lambda and builder overloads. It runs on the caller's thread and invokes the
     * listener once per chunk, once for a local copy, or once on failure.
     */
    private fun download(
        url: String,
        saveName: String,
        parent: File = FileUtils.getDownloadCacheDir(),
        builder: DownloadBuilder? = null,
        listener: ((downloadStatus: DownloadStatus) -> Unit)
    ) {
        // This is a var because a name without an extension gets one from the response's content
        // type below.
        var saveFile = File(parent, saveName)
        val downloadStatus = DownloadStatus().apply {
            downloadUrl = url
            downloadPath = saveFile.absolutePath
            downloadBuilder = builder
        }
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            // A non-http url is treated as a local path and copied, then reported in one callback
            // with downloadSize equal to totalSize.
            if (!HttpUtils.isHttpUrl(url)) {
                FileUtils.copyFile(File(url), saveFile)
                downloadStatus.apply {
                    totalSize = saveFile.length()
                    downloadSize = totalSize
                    listener.invoke(downloadStatus)
                }
                // The return still runs the finally block, so the URL is unmarked.
                return
            }
            // A missing body becomes an IOException, which goes down the catch path that deletes
            // the file and reports the failure.
            val body = createApi().downloadFile(url).execute().body()
                ?: throw IOException("body == null")
            val path = saveFile.absolutePath
            // Append an extension from the content type when the name has none
            if (!FileUtils.hasSuffix(path)) {
                // For example, the name abc with content type image/png becomes abc.png, and the
                // status path follows the rename.
                saveFile = File(parent, "${saveName}.${body.contentType()?.subtype}")
                downloadStatus.downloadPath = saveFile.absolutePath
            }
            inputStream = body.byteStream()
            outputStream = FileOutputStream(saveFile)
            // OkHttp reports -1 here when the server sends no length; the total then stays 0
            // until the body ends.
            downloadStatus.totalSize = body.contentLength().coerceAtLeast(0)

            var length: Int
            val bytes = ByteArray(1024 * 8)
            // The loop reads one chunk ahead, so after writing a chunk it knows whether that was
            // the last one before notifying.
            length = inputStream.read(bytes)
            while (true) {
                // A builder download stops as soon as UploadInitializer no longer reports it
                // running; the partial file stays on disk and the listener gets no further call.
                if (builder != null && !UploadInitializer.isRunning(builder)) {
                    break
                }
                if (length == -1) break
                outputStream.write(bytes, 0, length)
                downloadStatus.downloadSize += length
                length = inputStream.read(bytes)
                if (length == -1) {
                    outputStream.flush()
                    // With no declared length, the total becomes the byte count at the end; three
                    // full 8192-byte chunks give 24576.
                    if (downloadStatus.totalSize == 0L) downloadStatus.totalSize = downloadStatus.downloadSize
                }
                // On completion the file is copied to the album with no subfolder before the final
                // callback.
                if (downloadStatus.isComplete) {
                    downloadStatus.downloadPath?.let { it.copyToAlbum(FileUtils.app!!, null) }
                }
                listener.invoke(downloadStatus)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure deletes the file and reports -1 for both sizes, with the exception
            // message.
            FileUtils.deleteFile(saveFile)
            downloadStatus.apply {
                downloadSize = -1
                totalSize = -1
                error = e.message
                listener.invoke(downloadStatus)
            }
        } finally {
            inputStream?.closeQuietly()
            outputStream?.closeQuietly()
            // The URL is unmarked on every exit: local copy, stop, completion or failure.
            downloadingList.remove(url)
        }
    }

    /**
     * 下载
     *
     * @param parent 默认FileUtils.getDownloadCacheDir()
     * @param listener 下载进度回调
     */
    @Deprecated("过期", replaceWith = ReplaceWith("DownloadBuilder#download"))
    fun downloadFile(url: String, saveName: String, parent: File = FileUtils.getDownloadCacheDir(), listener: DownloadListener?) {
        // The work runs on the io scheduler and is subscribed with no result handler, so the
        // listener is called from an io thread.
        Single.create<Boolean> { emitter ->
            val file = File(parent, saveName)
            val downloadStatus = DownloadStatus().apply {
                downloadUrl = url
                downloadPath = file.absolutePath
            }
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                if (!HttpUtils.isHttpUrl(url)) {
                    FileUtils.copyFile(File(url), file)
                    downloadStatus.apply {
                        totalSize = file.length()
                        downloadSize = totalSize
                        listener?.onChange(downloadStatus)
                    }
                } else {
                    val body = createApi().downloadFile(url).execute().body()
                        ?: throw IOException("body == null")
                    // The stream is opened before the file, so a failed request creates no output
                    // file.
                    inputStream = body.byteStream() ?: throw IOException("inputStream == null")
                    outputStream = FileOutputStream(file)
                    var length: Int
                    val bytes = ByteArray(1024 * 8)
                    // Without a length (-1) the total stays 0 until the body ends.
                    downloadStatus.totalSize = body.contentLength().coerceAtLeast(0)
                    length = inputStream.read(bytes)
                    while (length != -1) {
                        outputStream.write(bytes, 0, length)
                        downloadStatus.downloadSize += length
                        length = inputStream.read(bytes)
                        if (length == -1) {
                            outputStream.flush()
                            if (downloadStatus.totalSize == 0L) downloadStatus.totalSize = downloadStatus.downloadSize
                        }
                        // The listener is called after each chunk; the last call carries the final
                        // total.
                        listener?.onChange(downloadStatus)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FileUtils.deleteFile(file)
                downloadStatus.apply {
                    downloadSize = -1
                    totalSize = -1
                    error = e.message
                    listener?.onChange(downloadStatus)
                }
            } finally {
                inputStream?.closeQuietly()
                outputStream?.closeQuietly()
            }
            // Failures inside the try are caught, the partial file is deleted and the listener
            // gets the error status, so the Single still succeeds. doOnError only sees errors
            // thrown outside the try.
            emitter.onSuccess(true)
        }.subscribeOn(Schedulers.io())
            .doOnError {
                LogUtils.d("downloadAll error: ${it.message}")
                val downloadStatus = DownloadStatus().apply {
                    downloadSize = -1
                    totalSize = -1
                }
                // This error status has no url or path set, only the -1 sizes.
                listener?.onChange(downloadStatus)
            }
            .subscribe()
    }

    /**
     * 下载
     *
     * @param range 断点下载的位置
     * @param listener 下载进度回调
     * @param isPrivate 是否是私密空间
     */
    @Deprecated("过期", replaceWith = ReplaceWith("DownloadBuilder#download"))
    fun downloadFileRange(url: String, range: Long, saveName: String, listener: DownloadListener?, isPrivate: Boolean) {
        // Writes into the file at offset range, so a download can continue where an earlier one
        // stopped. This always uses the download cache dir.
        Single.create<Boolean> { emitter ->
            val file = File(FileUtils.getDownloadCacheDir(), saveName)
            val downloadStatus = DownloadStatus().apply {
                downloadUrl = url
                downloadPath = file.absolutePath
            }
            var inputStream: InputStream? = null
            var randomAccessFile: RandomAccessFile? = null
            try {
                if (!HttpUtils.isHttpUrl(url)) {
                    FileUtils.copyFile(File(url), file)
                    downloadStatus.apply {
                        totalSize = file.length()
                        downloadSize = totalSize
                        listener?.onChange(downloadStatus)
                    }
                } else {
                    // The header starts open-ended. If a file already exists, its length is
                    // appended as the end; range 100 with a 500-byte file sends bytes=100-500.
                    var rangeHeader = "$range-"
                    if (FileUtils.fileExists(file) && file.length() > 0) {
                        rangeHeader += file.length()
                    }
                    val body = createApi().downloadFileRange(url, "bytes=$rangeHeader").execute().body()
                        ?: throw IOException("body == null")
                    val contentLength = body.contentLength()
                    inputStream = body.byteStream() ?: throw IOException("inputStream == null")
                    var length: Int
                    val buffer = ByteArray(1024 * 8)
                    downloadStatus.apply {
                        // Progress starts at range, so the bytes fetched earlier count toward
                        // downloadSize.
                        downloadSize = range
                        // The total counts the skipped prefix. For example, range 100 and a
                        // 400-byte body give 500. Without a length (-1) the total stays 0 until
                        // the body ends.
                        totalSize = if (contentLength < 0) 0 else contentLength + range
                    }
                    // "rwd" writes each chunk's content synchronously to the device. Preallocating
                    // to the full size (or to 0 when it is unknown) happens only on a fresh start,
                    // at range 0.
                    randomAccessFile = RandomAccessFile(file, "rwd")
                    if (range == 0L) {
                        randomAccessFile.setLength(downloadStatus.totalSize)
                    }
                    randomAccessFile.seek(range)  //找到续传点
                    length = inputStream.read(buffer)
                    while (true) {
                        // A null listener stops the loop before the first write; otherwise
                        // stopDownload is checked before each chunk.
                        if (listener == null || listener.stopDownload()) {
                            break
                        }
                        if (length == -1) break
                        randomAccessFile.write(buffer, 0, length)
                        downloadStatus.downloadSize += length
                        length = inputStream.read(buffer)
                        // With an unknown length, the total is set to the bytes counted so far,
                        // including the range offset.
                        if (length == -1 && downloadStatus.totalSize == 0L) downloadStatus.totalSize = downloadStatus.downloadSize
                        listener.onChange(downloadStatus)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The part already on disk is kept for a later resume; only a fresh start that
                // got no byte removes its file.
                if (range == 0L && downloadStatus.downloadSize == 0L) {
                    FileUtils.deleteFile(file)
                }
                downloadStatus.downloadSize = -1
                downloadStatus.totalSize = -1
                listener?.onChange(downloadStatus)
            } finally {
                inputStream?.closeQuietly()
                randomAccessFile?.closeQuietly()
            }
            // As with downloadFile, errors inside the try are reported to the listener, so the
            // Single always succeeds.
            emitter.onSuccess(true)
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Each image is saved in turn; the per-image boolean result is ignored.
     */
    @Throws(IOException::class)
    fun downloadImages(base64Urls: List<String>) {
        for (base64 in base64Urls) {
            downloadImage(base64)
        }
    }

    @Throws(IOException::class)
    fun downloadImage(base64: String): Boolean {
        val bitmap = convertBase64ToPic(base64)
        // A bitmap that fails to decode skips the save and gives false. Each image is saved as
        // ydj<millis>.png in the dirName album folder.
        val uri = bitmap?.saveToAlbum(FileUtils.app!!, "ydj${System.currentTimeMillis()}.png", dirName)
        val result = uri != null
        LogUtils.d("result: ${result}")
        return result
    }

    /**
     * 将base64转换成bitmap图片
     */
    private fun convertBase64ToPic(base64: String): Bitmap? {
        // For a data URI, only the text after the first comma is decoded;
        // data:image/png;base64,<payload> yields <payload>. decodeByteArray returns null when the
        // bytes are not an image.
        val bytes: ByteArray = Base64.decode(if (base64.contains(",")) base64.split(",")[1] else base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
