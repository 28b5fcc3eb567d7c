/*
 * Uploads local files to Qiniu cloud storage and returns their public or private download URL as
 * an RxJava Single. The bucket and URL prefix are chosen the same way from the debug flag and
 * `isPrivate`, and `UploadInitializer.config()` can override the bucket, API path and upload host.
 * `uploadFile` reads the shared `qiniuToken`; when the failure text mentions a token it fetches a
 * new one, stores it and retries once. The deprecated helpers measure images through Luban and
 * report the path and size in a `CompressResult`, passing GIFs through untouched.
 */
package com.fennoza.mall.lib.ud.upload

import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.fennoza.library.file.FileUtils
import com.fennoza.library.utils.LuBanUtils
import com.fennoza.library.utils.luban.Luban
import com.fennoza.library.utils.luban.OnCompressListener
import com.fennoza.mall.lib.ud.UploadInitializer
import com.fennoza.mall.lib.ud.ext.isDebug
import com.fennoza.mall.lib.ud.net.YiNet
import com.fennoza.mall.lib.ud.net.entity.ApiResponse
import com.fennoza.mall.lib.ud.net.entity.CompressResult
import com.fennoza.library.net.utils.LogUtils
import com.fennoza.library.utils.MD5Util
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import java.io.File
import java.io.IOException
import retrofit2.Call

object QiniuUtils {

    private const val TAG = "QiniuUtils"

    private val qiNiuTestBucket = "ydj-test-bucket"
    private val qiNiuPrivateBucket = "cim-chat"
    private val qiNiuPublicBucket = "cim-dev"

    private val qiNiuUrlDebug = "https://files-debug.example/"
    private val qiNiuUrlPrivate = "https://files-private.example/"
    private val qiNiuUrlPublic = "https://files-public.example/"

    // 七牛上传token
    internal var qiniuToken = ""

    private val uploadManager: UploadManager by lazy{
        UploadInitializer.config().uploadHost?.let { host ->
            UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(host.substringAfter("://").trimEnd('/')))).useHttps(!host.startsWith("http://")).build())
        } ?: UploadManager()
    }


    /**
     * @param isPrivate 是否使用私有空间
     */
    internal fun qiNiuUrl(isPrivate: Boolean): String = if (isDebug) qiNiuUrlDebug else if (isPrivate) qiNiuUrlPrivate else qiNiuUrlPublic

    /**
     * A bucket set in the config always wins over the debug, private or public default.
     */
    private fun getBucket(isPrivate: Boolean): String {
        val bucket = if (isDebug) qiNiuTestBucket else if (isPrivate) qiNiuPrivateBucket else qiNiuPublicBucket
        return UploadInitializer.config().bucket ?: bucket
    }

    /**
     * Appended directly to `baseUrl` in `getQiNiuToken`, so the default path is "qiniu".
     */
    private fun getApi(): String {
        return UploadInitializer.config().uploadApi ?: "qiniu"
    }



    /**
     * @param filePath      要上传的文件
     * @param pFileName     自定义文件名，如果为空，就自动生成
     * @param isPrivate     是否使用私有空间，决定存储空间与域名
     * @param refreshToken  token失效时是否重新获取一次token再上传
     **/
    fun uploadFile(
        filePath: String,
        pFileName: String? = null,
        isPrivate: Boolean = true,
        refreshToken: Boolean = true,
    ): Single<String> {
        // `syncPut` blocks whichever thread subscribes. Failures are emitted as success strings
        // rather than errors so the `flatMap` below can sort them into a retry, a URL or an error.
        return Single.create<String> { emitter ->
            val fileName = pFileName ?: getQiniuFilename(filePath)
            val token = qiniuToken
            LogUtils.d("qiniu qiNiuToken present: ${token.isNotEmpty()}")
            val response =
                uploadManager.syncPut(filePath, fileName, token, null)
            if (response.isOK) {
                val uploadedFileUrl = qiNiuUrl(isPrivate) + fileName
                LogUtils.d("qiniu uploaded url: $uploadedFileUrl")
                // A Single emitter keeps only its first value, so when this check fails the
                // subscriber receives the invalid-link text instead of the URL.
                if (Thread.currentThread().name != "main" && UploadInitializer.config().isUrlValidEnabled && !YiNet.isLinkValid(uploadedFileUrl)) {
                    emitter.onSuccess("不是有效的链接")
                }
                emitter.onSuccess(uploadedFileUrl)
            } else {
                LogUtils.d("qiniu uploaded url err: ${response.error}")
                // The Qiniu error text is passed on as-is; the `flatMap` detects token problems by
                // looking for "token" in it.
                emitter.onSuccess(response.error)
            }
        }
            .flatMap { string ->
                // token失效时重新获取token后再上传
                if (refreshToken && string.contains("token")) {
                    // `execute()` fetches the token synchronously on the same thread that ran the
                    // upload.
                    val result = getQiNiuToken(isPrivate).execute().body()
                    // A response counts as success only when its `data` is present and non-empty.
                    val isSuccess = result != null && result.data?.isNotEmpty() == true
                    if (isSuccess) {
                        LogUtils.d("qiniu getQiNiuToken received")
                        qiniuToken=result!!.data!!
                        // The retry passes the original pFileName. When that is null, the key is
                        // generated again inside the new upload. The retry refreshes no token, so
                        // a token the server still rejects fails the upload.
                        uploadFile(filePath, pFileName,isPrivate, false)
                    } else {
                        // The exception message is null when the response body itself is null.
                        Single.error(IOException(result?.message))
                    }
                } else if (string.startsWith(qiNiuUrl(isPrivate))) {
                    LogUtils.d("qiniu startsWith url : $string")
                    Single.just(string)
                } else {
                    // Any other failure text, including token errors once the retry has been used,
                    // becomes the error message.
                    Single.error(IOException(string))
                }
            }
    }


    /**
     * The token endpoint is `baseUrl` plus the API path, and the request is scoped to the bucket
     * chosen for `isPrivate`.
     */
    internal fun getQiNiuToken(isPrivate: Boolean): Call<ApiResponse<String>> {
        return YiNet.uploadService.getQiNiuToken(
            "${UploadInitializer.config().baseUrl}${getApi()}",
            getBucket(isPrivate))
    }

    /**
     * Images are keyed by the MD5 of their content, so uploading the same picture twice gives the
     * same key. Other files hash the path plus the current time, so each upload gets a new key.
     */
    private fun getQiniuFilename(filePath: String): String {
        val suffix = FileUtils.getExtension(filePath)
        return if (FileUtils.isImage(filePath)) {
            "android/ydjmall_" + MD5Util.file(filePath) + suffix
        } else {
            "android/ydjmall_" + MD5Util.str(filePath + System.currentTimeMillis()) + suffix
        }
    }


    /**
     * 压缩图片
     */
    @Deprecated("过期")
    fun compressImage(filePath: String): Single<CompressResult> {
        // Always succeeds: when compression fails, the original file is reported instead, so
        // subscribers never see an error.
        return Single.create<CompressResult> { emitter: SingleEmitter<CompressResult> ->
            val imageFile = File(filePath)
            // GIFs are not compressed; the `true` flag marks them for callers.
            if (FileUtils.isGif(filePath)) {
                val size = LuBanUtils.computeSize(imageFile)
                emitter.onSuccess(CompressResult(true, imageFile.absolutePath, size[0], size[1]))
                return@create
            }
            // The compressed copy goes into the image cache directory, and the result reports its
            // size instead of the source's.
            Luban.with(FileUtils.app!!)
                .load(imageFile)
                .ignoreBy(100)
                .setTargetDir(FileUtils.getImageCacheDir().absolutePath)
                .setFocusAlpha(false)
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {}
                    override fun onSuccess(file: File) {
                        LuBanUtils.showResult(file, imageFile)
                        val size = LuBanUtils.computeSize(file)
                        emitter.onSuccess(CompressResult(false, file.absolutePath, size[0], size[1]))
                    }

                    override fun onError(e: Throwable) {
                        LogUtils.d("lubanImage fail ${imageFile.absolutePath}")
                        val size = LuBanUtils.computeSize(imageFile)
                        emitter.onSuccess(CompressResult(false, imageFile.absolutePath, size[0], size[1]))
                    }
                }).launch()
        }
    }

    /**
     * Same rules as the Single version, but it uses `launchSync` and hands the result to the
     * callback on the calling coroutine.
     */
    @Deprecated("过期")
    suspend fun compressImage(
        filePath: String,
        compressListener: (CompressResult) -> Unit,
    ) {
        val imageFile = File(filePath)
        if (FileUtils.isGif(filePath)) {
            val size = LuBanUtils.computeSize(imageFile)
            compressListener(CompressResult(true, imageFile.absolutePath, size[0], size[1]))
            return
        }
        Luban.with(FileUtils.app!!)
            .load(imageFile)
            .ignoreBy(100)
            .setTargetDir(FileUtils.getImageCacheDir().absolutePath)
            .setFocusAlpha(false)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {}
                override fun onSuccess(file: File) {
                    LuBanUtils.showResult(file, imageFile)
                    val size = LuBanUtils.computeSize(file)
                    compressListener(CompressResult(false, file.absolutePath, size[0], size[1]))
                }

                override fun onError(e: Throwable) {
                    LogUtils.d("lubanImage fail ${imageFile.absolutePath}")
                    val size = LuBanUtils.computeSize(imageFile)
                    compressListener(CompressResult(false, imageFile.absolutePath, size[0], size[1]))
                }
            }).launchSync()
    }


    /**
     * Only measures the file; the path returned is always the original, and GIFs are flagged
     * `true`.
     */
    @Deprecated("过期")
    fun originalImage(filePath: String): Single<CompressResult> {
        return Single.create<CompressResult> { emitter: SingleEmitter<CompressResult> ->
            val imageFile = File(filePath)
            val size = LuBanUtils.computeSize(imageFile)
            if (FileUtils.isGif(filePath)) {
                emitter.onSuccess(CompressResult(true, imageFile.absolutePath, size[0], size[1]))
                return@create
            }
            emitter.onSuccess(CompressResult(false, imageFile.absolutePath, size[0], size[1]))
        }
    }


    // 通过下载地址获取FileName
    internal fun getFileName(url: String): String {
        // If `MD5Util.str` returns null, the current time in milliseconds becomes the name, so
        // names are not stable across calls.
        return MD5Util.str(url) ?: System.currentTimeMillis().toString()
    }

}
