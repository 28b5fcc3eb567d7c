/*
 * Helpers for the upload module: the debug flag read from UploadInitializer, an image-or-video
 * check and album copy for path strings, and one shared main-thread Handler. There is also a
 * runOnUiThread that runs inline only on a thread named main, and a Single helper that delivers a
 * Result on the main thread.
 */
package com.fennoza.mall.lib.ud.ext

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fennoza.library.file.copyToAlbum
import com.fennoza.library.file.FileUtils
import com.fennoza.mall.lib.ud.UploadInitializer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/**
 * Bound to the main looper whatever thread first loads this file, and shared by getMainHandler and
 * runOnUiThread.
 */
private val mainHandler = Handler(Looper.getMainLooper())

val isDebug: Boolean get() = UploadInitializer.isDebug

fun String?.isVideoOrImage(): Boolean = FileUtils.isImage(this) || FileUtils.isVideo(this)

fun String?.copyToAlbum(context: Context, relativePath: String?) {
    // Only non-empty paths recognised as image or video are copied; anything else is ignored.
    if (!this.isNullOrEmpty() && this.isVideoOrImage()) {
        File(this).copyToAlbum(context, relativePath)
    }
}

fun getMainHandler() = mainHandler

fun runOnUiThread(block: () -> Unit) {
    // The main thread is detected by its name. From any other thread the block is posted to the
    // main looper and runs later, not before this returns.
    if ("main" == Thread.currentThread().name) {
        block()
    } else {
        getMainHandler().post { block.invoke() }
    }
}

/**
 * Work runs on the io scheduler and the result arrives on the main thread. Errors come as
 * Result.failure rather than being thrown.
 */
fun <T : Any> Single<T>.subscribeOnMain(block: (Result<T>) -> Unit) {
    this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { t, e ->
            if (e == null) {
                // With no error, RxJava passes a non-null value for a Single of non-null T, so the
                // !! holds.
                block.invoke(Result.success(t!!))
            } else {
                block.invoke(Result.failure(e))
            }
        }
}
