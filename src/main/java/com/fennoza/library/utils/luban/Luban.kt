/*
 * Compresses image files through a builder: load calls add sources, the setters set threshold,
 * output directory, alpha handling, filter and listener, and launch, launchSync or get run
 * compress over every source in load order. compress returns small, filtered and undecodable files
 * as they are. It decodes the rest with the sample size from computeSampleSize, writes a new file
 * and recycles the bitmap. launch copies sources and listener first, so builder changes made
 * afterwards do not affect that run.
 */
package com.fennoza.library.utils.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread

/**
 * 图片压缩
 *
 * Images larger than [ignoreBy] KB are decoded with a power-of-two sample size that brings the
 * long side to about [TARGET_LONG_SIDE] px and re-encoded (JPEG, or PNG when [setFocusAlpha] is on and the image has alpha) into the target
 * directory under a new name. Files at or under [ignoreBy], files the [filter] rejects and files
 * that do not decode as images are returned as they are.
 */
class Luban private constructor(context: Context) {

    // The application context, so an async launch holds no activity.
    private val context: Context = context.applicationContext ?: context
    /**
     * Sources stay after a run, so running twice compresses them again, and a file loaded twice is
     * compressed twice.
     */
    private val sources = mutableListOf<File>()
    /**
     * Compared with the file length in KB: 100 keeps files up to 102400 bytes as they are.
     */
    private var ignoreSize = 100
    private var targetDir: String? = null
    private var focusAlpha = false
    private var predicate: ((String) -> Boolean)? = null
    private var listener: OnCompressListener? = null

    companion object {
        // 压缩后长边的目标像素
        private const val TARGET_LONG_SIDE = 1280

        // 重新编码的质量
        private const val QUALITY = 60

        /**
         * Shared by every instance and created on first use, so all async callbacks run on the
         * main thread.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun with(context: Context): Luban = Luban(context)
    }

    /**
     * 添加要压缩的图片，可多次调用
     */
    fun load(file: File): Luban {
        sources.add(file)
        return this
    }

    fun load(path: String): Luban {
        sources.add(File(path))
        return this
    }

    fun load(list: List<String>): Luban {
        list.forEach { sources.add(File(it)) }
        return this
    }

    /**
     * 不压缩的阈值，单位为KB，默认100
     */
    fun ignoreBy(size: Int): Luban {
        ignoreSize = size
        return this
    }

    /**
     * 压缩后的存放目录，默认为应用的缓存目录
     */
    fun setTargetDir(targetDir: String?): Luban {
        this.targetDir = targetDir
        return this
    }

    /**
     * 是否保留透明通道：为 true 时带透明通道的图片压缩为 PNG，否则一律为 JPEG
     */
    fun setFocusAlpha(focusAlpha: Boolean): Luban {
        this.focusAlpha = focusAlpha
        return this
    }

    /**
     * 压缩条件，参数为图片路径，返回 false 的图片不压缩，原样返回
     */
    fun filter(predicate: (String) -> Boolean): Luban {
        this.predicate = predicate
        return this
    }

    fun setCompressListener(listener: OnCompressListener?): Luban {
        this.listener = listener
        return this
    }

    /**
     * 异步压缩，结果在主线程回调给 [OnCompressListener]
     */
    fun launch() {
        val files = sources.toList()
        val listener = listener
        // onStart is posted before the worker starts, and the main looper runs posts in order, so
        // it arrives before any onSuccess or onError.
        mainHandler.post { listener?.onStart() }
        thread(isDaemon = true, name = "Luban") {
            files.forEach { file ->
                try {
                    // Each file is handled on its own, so a failure posts onError for that file
                    // and the loop moves on.
                    val result = compress(file)
                    mainHandler.post { listener?.onSuccess(result) }
                } catch (e: Throwable) {
                    mainHandler.post { listener?.onError(e) }
                }
            }
        }
    }

    /**
     * 同步压缩，在调用线程回调给 [OnCompressListener]
     */
    fun launchSync() {
        listener?.onStart()
        sources.forEach { file ->
            try {
                listener?.onSuccess(compress(file))
            } catch (e: Throwable) {
                listener?.onError(e)
            }
        }
    }

    /**
     * 同步压缩，按加载顺序返回结果文件；任一文件失败即抛出异常
     */
    @Throws(IOException::class)
    fun get(): List<File> = sources.map { compress(it) }

    @Throws(IOException::class)
    private fun compress(source: File): File {
        // The product is a Long, so a large KB threshold cannot overflow; ignoreBy(0) sends every
        // non-empty file on.
        if (source.length() <= ignoreSize * 1024L) return source
        // The filter is only asked about files above the threshold; with no filter every such file
        // is compressed.
        if (predicate?.invoke(source.path) == false) return source

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        // Not an image: nothing to compress.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return source

        val options = BitmapFactory.Options().apply {
            inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight)
        }
        val bitmap = BitmapFactory.decodeFile(source.absolutePath, options)
            ?: throw IOException("cannot decode ${source.absolutePath}")

        val png = focusAlpha && bitmap.hasAlpha()
        val dir = targetDir?.let { File(it) } ?: context.cacheDir
        if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create ${dir.absolutePath}")
        // createTempFile adds a unique part after luban_, so outputs never overwrite one another
        // or the source.
        val target = File.createTempFile("luban_", if (png) ".png" else ".jpg", dir)
        try {
            val written = FileOutputStream(target).use {
                bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, QUALITY, it)
            }
            if (!written) throw IOException("cannot encode ${source.absolutePath}")
        } catch (e: IOException) {
            // A partial output is removed only on IOException, which includes the failed-encode
            // case above; the bitmap is recycled in every case.
            target.delete()
            throw e
        } finally {
            bitmap.recycle()
        }
        return target
    }

    /**
     * The power of two that brings the long side nearest to [TARGET_LONG_SIDE]: a long side of
     * 4000 px gives 4 (1000 px), 2600 px gives 2 (1300 px), 1500 px gives 1.
     */
    private fun computeSampleSize(width: Int, height: Int): Int {
        val longSide = maxOf(width, height)
        var sampleSize = 1
        // Comparing with 1280 × √2 picks the power of two nearest 1280 on a ratio scale. Once
        // sampling starts, the resulting long side falls between about 905 and 1810 px.
        while (longSide.toFloat() / sampleSize > TARGET_LONG_SIDE * Math.sqrt(2.0)) {
            sampleSize *= 2
        }
        return sampleSize
    }
}
