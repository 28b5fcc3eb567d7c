/*
 * Receives events from uni mini programs and routes each one by name. Payment events open a web
 * view. Remote conversions download a file, turn silk into mp3 or mp3/amr into silk through
 * SilkUtil and FFmpegKit, then upload the result and reply with its key. Local conversions work on
 * a file inside the mini program's own folder and reply with a path in the same form as the
 * request. Every conversion reports through a ResultDurationBean, which the router copies into a
 * JSONObject for the mini program's callback. Work runs on a new MainScope with the IO dispatcher,
 * and temporary files are named per conversion.
 */
package com.brasavio.yim.utils

import android.content.Context
import android.content.Intent
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.brasavio.decoder.SilkUtil
import com.brasavio.yim.model.bean.ResultDurationBean
import com.brasavio.yim.model.bean.ResultSetBadgeBean
import com.brasavio.yim.model.bean.UrlTokenBean
import com.brasavio.yim.ui.PayWebView
import com.fennoza.library.file.FileUtils
import com.fennoza.library.mp.UniSdk
import com.fennoza.library.utils.ContextUtils
import com.fennoza.library.utils.GsonUtils
import com.fennoza.library.net.utils.LogUtils
import com.fennoza.mall.lib.ud.DownloadBuilder
import com.fennoza.mall.lib.ud.UploadInitializer
import com.fennoza.mall.lib.ud.upload.QiniuUtils
import io.dcloud.feature.sdk.DCUniMPSDK
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject
import java.io.File
import java.util.UUID

object UniEventHelper {

    /**
     * Sample rate in Hz shared by every SilkUtil call and every ffmpeg -ar option. This keeps the
     * PCM made by one step at the rate the next step is told to read. Nothing in this object
     * reassigns it.
     */
    private var defaultRate = 16000

    /**
     * 设置监听回调
     */
    fun setMPEventCallback(context: Context) {
        LogUtils.d("asd setMPEventCallback")
        // The lambda captures context, which every branch uses to start activities, reach cacheDir
        // or locate mini program files.
        DCUniMPSDK.getInstance()
            .setOnUniMPEventCallBack { appId, event, params, callback ->
                LogUtils.d("asd setMPEventCallback $event")
                // Events match by exact string. The mp_alipay, mp_clear_cache and setBadge
                // branches and unknown events never invoke callback, so the mini program gets a
                // reply only from the four conversion events.
                when (event) {
                    // 支付
                    "mp_alipay" -> {
                        val intent = Intent(context, PayWebView::class.java)
                        // The whole params object, turned into a string, becomes the pay_url
                        // extra; no field is parsed out of it.
                        intent.putExtra("pay_url", params.toString())
                        UniSdk.startActivityForUniMPTask(appId, intent)
                    }
                    //silk格式转mp3
                    "decodePcm" -> {
                        val bean = GsonUtils.toObj(params.toString(), UrlTokenBean::class.java)
                        // The token is stored before conversion starts because the last step of
                        // convertSilkToMp3 uploads through QiniuUtils. A null bean or null token
                        // becomes an empty string.
                        UploadInitializer.setQiniuToken(bean?.token ?: "")
                        convertSilkToMp3(context, bean?.url) {
                            // The four bean fields are copied one to one. Fields a conversion path
                            // never sets keep the bean's defaults.
                            val obj = JSONObject()
                            obj.put("ret", it.ret)
                            obj.put("reason", it.reason)
                            obj.put("result", it.result)
                            obj.put("duration", it.duration)
                            callback.invoke(obj)
                        }
                    }

                    //mp3格式转silk
                    "encodeSilk" -> {
                        val bean = GsonUtils.toObj(params.toString(), UrlTokenBean::class.java)
                        UploadInitializer.setQiniuToken(bean?.token ?: "")
                        convertMp3ToSilk(context, bean?.url) {
                            val obj = JSONObject()
                            obj.put("ret", it.ret)
                            obj.put("reason", it.reason)
                            obj.put("result", it.result)
                            obj.put("duration", it.duration)
                            callback.invoke(obj)
                        }
                    }
                    //清除小程序缓存
                    "mp_clear_cache" -> {
                        UniSdk.clearUniMPCache(context)
                    }

                    "setBadge" -> {
                        val bean = GsonUtils.toObj(params.toString(), ResultSetBadgeBean::class.java)
                        // A payload that does not parse, or has no badge, sets a count of 0.
                        setBadge(bean?.badge ?: 0)
                    }

                    // silk格式转换mp3 本地转换
                    "decodePcmLocal" -> {
                        val bean = GsonUtils.toObj(params.toString(), UrlTokenBean::class.java)
                        UploadInitializer.setQiniuToken(bean?.token ?: "")
                        decodePcmLocal(context, appId, bean?.url) {
                            val obj = JSONObject()
                            obj.put("ret", it.ret)
                            obj.put("reason", it.reason)
                            obj.put("result", it.result)
                            obj.put("duration", it.duration)
                            callback.invoke(obj)
                        }

                    }

                    // mp3格式转换silk 本地转换
                    "encodeSilkLocal" -> {
                        val bean = GsonUtils.toObj(params.toString(), UrlTokenBean::class.java)
                        // Unlike the other conversion branches, this one stores no upload token,
                        // because encodeSilkLocal never uploads.
                        encodeSilkLocal(context, appId, bean?.url) {
                            val obj = JSONObject()
                            obj.put("ret", it.ret)
                            obj.put("reason", it.reason)
                            obj.put("result", it.result)
                            obj.put("duration", it.duration)
                            callback.invoke(obj)
                        }
                    }

                    else -> {
                        LogUtils.d("不支持事件: $event")
                    }
                }
            }
    }

    /**
     * silk格式转mp3
     */
    private fun convertSilkToMp3(
        context: Context,
        url: String? = null,
        callback: (ResultDurationBean) -> Unit
    ) {
        // One bean is shared by every exit, and each path ends in a single callback. Failures
        // inside the conversion call back on the IO thread, while upload results and non-positive
        // return codes call back on the main thread.
        val resBean = ResultDurationBean()
        // An empty url fails at once with ret 0 and starts no download.
        if (url.isNullOrEmpty()) {
            resBean.ret = 0
            resBean.reason = "传过来的url为空"
            callback.invoke(resBean)
            return
        }
        DownloadBuilder()
            .setUrl(url)
            .onComplete {
                // onComplete hands over a list of downloaded paths, and only the first is used.
                val wxFilePath = it.firstOrNull()
                if (wxFilePath == null) {
                    resBean.reason = "传过来的url为空"
                    callback.invoke(resBean)
                    return@onComplete
                }
                // A new MainScope per download. Launching with Dispatchers.IO keeps the file copy,
                // native decoding and ffmpeg off the main thread.
                val scope = MainScope()
                scope.launch(Dispatchers.IO) {
                    var resultCode = 0
                    // 每次转换一个临时目录，同时到来的事件互不覆盖，结束时删除
                    val workDir = File(context.cacheDir, "convert_${UUID.randomUUID()}").apply { mkdirs() }
                    val mp3Path = "$workDir/convert.mp3"
                    try {
                        val silkPath = "$workDir/convert.silk"
                        val pcmPath = "$workDir/convert.pcm"
                        // The download is copied into the work directory under a .silk name and
                        // the original is removed, so from here on only workDir holds the data.
                        FileUtils.copyFile(File(wxFilePath), File(silkPath))
                        File(wxFilePath).delete()
                        // The decode's return code is kept but checked only after the mp3 step.
                        // convertPcmToMp3 runs even when this value is zero or less.
                        resultCode = SilkUtil.decodeSilkToPcm(silkPath, pcmPath, defaultRate)
                        val mp3File = File(mp3Path)
                        if (mp3File.exists()) {
                            mp3File.delete()
                        }
                        // convertPcmToMp3 reads headerless s16le mono at the same defaultRate, so
                        // its input must come from a decode at that rate.
                        val isSuccess = convertPcmToMp3(pcmPath, mp3Path, defaultRate)
                        if (!isSuccess) {
                            workDir.deleteRecursively()
                            resBean.reason = "转换异常"
                            callback.invoke(resBean)
                            return@launch
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        workDir.deleteRecursively()
                        resBean.reason = "转换异常"
                        callback.invoke(resBean)
                        return@launch
                    }
                    // Moves to the main thread before starting the upload. Only a positive
                    // resultCode counts as a successful decode.
                    withContext(Dispatchers.Main) {
                        if (resultCode > 0) {
                            // 按时间生成新的文件名
                            val keyUrl = "uni/wechaty/${System.currentTimeMillis()}.mp3"
                            // The subscriber receives a value and an error. A null or empty value
                            // counts as failure, and the error message, when there is one, becomes
                            // the reason. workDir is deleted first in both cases. Success replies
                            // with the storage key, not a full URL, and leaves duration at its
                            // default.
                            QiniuUtils.uploadFile(mp3Path, keyUrl)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { it, e ->
                                    workDir.deleteRecursively()
                                    if (it.isNullOrEmpty()) {
                                        resBean.ret = 0
                                        resBean.reason = e?.message ?: "上传失败"
                                    } else {
                                        resBean.ret = 1
                                        resBean.result = keyUrl
                                    }
                                    callback.invoke(resBean)
                                }
                        } else {
                            workDir.deleteRecursively()
                            resBean.ret = 0
                            resBean.reason = "转换失败"
                            callback.invoke(resBean)
                        }
                    }
                }
            }.onError {
                // Download errors pass the library's message straight through as the reason.
                resBean.ret = 0
                resBean.reason = it
                callback.invoke(resBean)
            }.download()
    }


    /**
     * mp3格式转silk
     */
    private fun convertMp3ToSilk(
        context: Context,
        url: String? = null,
        callback: (ResultDurationBean) -> Unit
    ) {
        val resBean = ResultDurationBean()
        if (url.isNullOrEmpty()) {
            resBean.ret = 0
            resBean.reason = "传过来的url为空"
            callback.invoke(resBean)
            return
        }
        DownloadBuilder()
            .setUrl(url)
            .onComplete {
                val wxFilePath = it.firstOrNull()
                if (wxFilePath == null) {
                    resBean.reason = "传过来的url为空"
                    callback.invoke(resBean)
                    return@onComplete
                }
                val scope = MainScope()
                scope.launch(Dispatchers.IO) {
                    var resultCode = 0
                    // 每次转换一个临时目录，同时到来的事件互不覆盖，结束时删除
                    val workDir = File(context.cacheDir, "convert_${UUID.randomUUID()}").apply { mkdirs() }
                    val silkPath = "$workDir/convert.silk"
                    try {
                        val amrPath = "$workDir/convert.amr"
                        val wavPath = "$workDir/convert.wav"
                        val wavFile = File(wavPath)
                        if (wavFile.exists()) {
                            wavFile.delete()
                        }
                        // The download is copied under an .amr name, then convertAmrToWav decodes
                        // it into 16-bit mono WAV at defaultRate inside the same work directory.
                        FileUtils.copyFile(File(wxFilePath), File(amrPath))
                        File(wxFilePath).delete()
                        val isSuccess = convertAmrToWav(amrPath, wavPath, defaultRate)
                        if (!isSuccess) {
                            workDir.deleteRecursively()
                            resBean.reason = "转换异常"
                            callback.invoke(resBean)
                            return@launch
                        }
                        // The WAV path goes straight to encodePcmToSilk. Its return value is both
                        // the success test below and the duration reported on upload success. For
                        // example, a return of 3 gives ret 1 and duration 3, while 0 gives "转换失败".
                        resultCode = SilkUtil.encodePcmToSilk(wavPath, silkPath, defaultRate)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        workDir.deleteRecursively()
                        resBean.reason = "转换异常"
                        callback.invoke(resBean)
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        if (resultCode > 0) {
                            // 按时间生成新的文件名
                            val keyUrl = "uni/wechaty/${System.currentTimeMillis()}.silk"
                            QiniuUtils.uploadFile(silkPath, keyUrl)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { it, e ->
                                    workDir.deleteRecursively()
                                    if (it.isNullOrEmpty()) {
                                        resBean.ret = 0
                                        resBean.reason = e?.message ?: "上传失败"
                                    } else {
                                        resBean.ret = 1
                                        resBean.result = keyUrl
                                        // Only this direction fills duration; the mp3 upload
                                        // leaves it unset.
                                        resBean.duration = resultCode
                                    }
                                    callback.invoke(resBean)
                                }
                        } else {
                            workDir.deleteRecursively()
                            resBean.ret = 0
                            resBean.reason = "转换失败"
                            callback.invoke(resBean)
                        }
                    }
                }
            }.onError {
                resBean.ret = 0
                resBean.reason = it
                callback.invoke(resBean)
            }.download()
    }

    /**
     * silk格式转换mp3 本地转换
     */
    private fun decodePcmLocal(
        context: Context,
        appId: String,
        url: String? = null,
        callback: (ResultDurationBean) -> Unit
    ) {
        val resBean = ResultDurationBean()
        // getAudioPath returns null for an empty url, a path that leaves the app folder, a missing
        // file or any exception. All of these are reported as "地址异常", with the callback run
        // synchronously on the calling thread.
        val audioPath = getAudioPath(context, appId, url)
        val audioDir = audioPath?.parentFile
        if (audioPath == null || audioDir == null) {
            resBean.reason = "地址异常"
            callback.invoke(resBean)
            return
        }
        val scope = MainScope()
        scope.launch(Dispatchers.IO) {
            var resultCode = 0
            // 按源文件命名，同一目录下同时转换的文件互不覆盖
            val mp3Path = audioDir.absolutePath + "/convert_${audioPath.nameWithoutExtension}.mp3"
            try {
                val pcmPath = audioDir.absolutePath + "/convert_${audioPath.nameWithoutExtension}.pcm"
                resultCode = SilkUtil.decodeSilkToPcm(audioPath.absolutePath, pcmPath, defaultRate)
                val mp3File = File(mp3Path)
                if (mp3File.exists()) {
                    mp3File.delete()
                }
                val isSuccess = convertPcmToMp3(pcmPath, mp3Path, defaultRate)
                if (!isSuccess) {
                    resBean.reason = "转换异常"
                    callback.invoke(resBean)
                    return@launch
                }
            } catch (e: Exception) {
                e.printStackTrace()
                resBean.reason = "转换异常"
                callback.invoke(resBean)
                return@launch
            }
            // The reply keeps the caller's url form with only the last segment swapped. For
            // example, url "/static/a.silk" becomes "/static/convert_a.mp3".
            val relPath = getRelativePath(url, mp3Path)
            // relPath is null only for a null url, which getAudioPath has already rejected, so in
            // practice resultCode decides the outcome.
            if (resultCode > 0 && relPath != null) {
                resBean.ret = 1
                resBean.result = relPath
            } else {
                resBean.reason = "转换异常"
            }
            // Success and failure are both reported from the IO thread here; this function never
            // switches to the main thread.
            callback.invoke(resBean)
        }
    }


    /**
     * mp3格式转换silk  本地转换
     */
    private fun encodeSilkLocal(
        context: Context,
        appId: String,
        url: String? = null,
        callback: (ResultDurationBean) -> Unit
    ) {
        val resBean = ResultDurationBean()
        val audioPath = getAudioPath(context, appId, url)
        val audioDir = audioPath?.parentFile
        if (audioPath == null || audioDir == null) {
            resBean.reason = "地址异常"
            callback.invoke(resBean)
            return
        }
        val scope = MainScope()
        scope.launch(Dispatchers.IO) {
            var resultCode = 0
            // 按源文件命名，同一目录下同时转换的文件互不覆盖
            val silkPath = audioDir.absolutePath + "/convert_${audioPath.nameWithoutExtension}.silk"
            try {
                val wavPath = audioDir.absolutePath + "/convert_${audioPath.nameWithoutExtension}.wav"
                val wavFile = File(wavPath)
                if (wavFile.exists()) {
                    wavFile.delete()
                }
                // The source, whatever its extension, is fed to ffmpeg and becomes a mono WAV at
                // defaultRate. A leftover WAV is deleted beforehand because this command has no
                // -y.
                val isSuccess = convertAmrToWav(audioPath.absolutePath, wavPath, defaultRate)
                if (!isSuccess) {
                    resBean.reason = "转换异常"
                    callback.invoke(resBean)
                    return@launch
                }
                resultCode = SilkUtil.encodePcmToSilk(wavPath, silkPath, defaultRate)
            } catch (e: Exception) {
                e.printStackTrace()
                resBean.reason = "转换异常"
                callback.invoke(resBean)
                return@launch
            }
            val relPath = getRelativePath(url, silkPath)
            if (resultCode > 0 && relPath != null) {
                resBean.ret = 1
                // As in the remote path, the encoder's positive return value is reported as
                // duration.
                resBean.duration = resultCode
                resBean.result = relPath
            } else {
                resBean.reason = "转换异常"
            }
            callback.invoke(resBean)
        }
    }

    /**
     * 获取本地路径
     */
    private fun getAudioPath(context: Context, appId: String, url: String?): File? {
        // Null and empty urls are rejected before substring, so substring(1) never runs on an
        // empty string.
        if (url.isNullOrEmpty()) {
            return null
        }
        return try {
            // Drops the first character, expected to be a slash. For example, "/static/a.silk"
            // becomes "static/a.silk". A one-character url yields "", which resolves to baseDir
            // itself and then fails the check below.
            val relPath = url.substring(1)//去掉第一个斜杠
            // Files are resolved inside the SDK's app base path, under a folder named after appId.
            val baseDir = File(DCUniMPSDK.getInstance().getAppBasePath(context), appId)
            val file = File(baseDir, relPath)
            // Canonical paths resolve ".." and symbolic links, so a url like "/../x/a.silk" lands
            // outside baseDir and is refused. The appended separator stops a sibling folder whose
            // name merely starts with appId from passing the prefix test.
            if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                return null
            }
            if (file.exists()) {
                file
            } else {
                null
            }
        } catch (e: Exception) {
            // Any failure, including an IOException from canonicalPath, is treated the same as a
            // missing file.
            null
        }
    }

    /**
     * 根据path，获取相对文件(uni协议)
     */
    private fun getRelativePath(path: String?, file: String): String? {
        if (path == null) {
            return null
        }
        // Keeps everything up to and including the last slash. A path with no slash has an empty
        // last-segment prefix, so "a.silk" with output convert_a.mp3 gives just "convert_a.mp3".
        val split = path.split("/")
        val last = split.last()
        val relPath = path.substring(0, path.length - last.length)//获取相对路径
        // Only the output file's name is used; its directory is assumed to match the source's, as
        // both local conversions ensure.
        return relPath + File(file).name
    }

    /**
     * amr转wav
     */
    private fun convertAmrToWav(
        amrFilePath: String?,
        wavFilePath: String?,
        rate: Int
    ): Boolean {
        // FFmpegKit splits this single string into arguments. The output is forced to pcm_s16le
        // samples, the given rate and one channel, the same rate later passed to encodePcmToSilk.
        // Without -y, an existing output is not overwritten, which is why callers delete it first.
        val command = "-i $amrFilePath -acodec pcm_s16le -ar $rate -ac 1 $wavFilePath"
        // execute is synchronous, so the calling coroutine's IO thread is held until ffmpeg exits.
        val session = FFmpegKit.execute(command)
        // Only a success return code gives true; failure and cancellation both give false.
        return ReturnCode.isSuccess(session.returnCode)
    }

    /**
     * pcm转mp3
     */
    private fun convertPcmToMp3(
        pcmFilePath: String?,
        mp3FilePath: String?,
        rate: Int
    ): Boolean {
        // Raw PCM has no header, so format, rate and channel count must come before -i. -y
        // overwrites any existing mp3, and -b:a sets a 128k output bitrate.
        val command = "-f s16le -ar $rate -ac 1 -i $pcmFilePath -b:a 128k -y $mp3FilePath"
        val session = FFmpegKit.execute(command)
        return ReturnCode.isSuccess(session.returnCode)
    }


    private fun setBadge(count: Int) {
        // Uses the application context from ContextUtils rather than the event's context, so the
        // badge call does not depend on the caller's lifetime.
        ShortcutBadger.applyCount(ContextUtils.getApp(), count)
    }

}
