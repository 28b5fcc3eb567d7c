/*
 * Reports image dimensions and file sizes. The pixel size is read from the file header, and width
 * and height are swapped when EXIF marks a quarter-turn rotation. showResult runs computeSize on
 * both files and logs the pair, and path supplies a storage directory.
 */
package com.fennoza.library.utils

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.IOException
import java.util.Locale

object LuBanUtils {
    private val TAG = javaClass.simpleName

    /**
     * 打印压缩结果参数信息
     *
     * @param newFile 压缩后的文件
     * @param oldFile 压缩前的文件
     */
    fun showResult(newFile: File, oldFile: File) {
        val oldOpt = computeSize(oldFile)
        val newOpt = computeSize(newFile)
        // Sizes are shown in KB by shifting right 10 bits, which truncates: 1500 bytes shows as 1k
        // and 2048 bytes as 2k.
        val oldParam = String.format(
            Locale.CHINA,
            "压缩前参数：%d*%d, %dk", oldOpt[0], oldOpt[1],
            oldFile.length() shr 10
        )
        val newParam = String.format(
            Locale.CHINA,
            "压缩后参数：%d*%d, %dk", newOpt[0], newOpt[1],
            newFile.length() shr 10
        )
        Log.d(TAG, oldParam)
        Log.d(TAG, newParam)
    }

    /**
     * 计算图片尺寸
     *
     * @param file 需要计算的图片
     * @return 尺寸数组，length=2，[0]=宽，[1]=高
     */
    fun computeSize(file: File): IntArray {
        val size = IntArray(2)
        var ops = BitmapFactory.Options()
        // Only the header is decoded, so no bitmap is allocated; outWidth and outHeight carry the
        // result and are -1 if the file cannot be decoded.
        ops.inJustDecodeBounds = true
        ops.inSampleSize = 1
        BitmapFactory.decodeFile(file.absolutePath, ops)
        val filePath = file.absolutePath
        val isRotate = isPictureRotate(filePath)
        // A 4000x3000 header tagged ROTATE_90 yields [3000, 4000], the size as displayed.
        if (isRotate) {
            size[0] = ops.outHeight
            size[1] = ops.outWidth
        } else {
            size[0] = ops.outWidth
            size[1] = ops.outHeight
        }
        return size
    }

    /**
     * 判断图片是否旋转了 90 或 270 度
     *
     * @param path 图片路径
     * @return 是否旋转
     */
    private fun isPictureRotate(path: String): Boolean {
        var rotate = 0
        try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            rotate = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A 180-degree turn keeps the aspect ratio, so it counts as not rotated; unreadable EXIF
        // leaves rotate at 0 and also gives false.
        return rotate == 90 || rotate == 270
    }

    /**
     * 得到存放图片的路径（外部存储卡路径）
     */
    val path: String
        get() {
            // Each access creates the directory if it is absent and ignores whether mkdirs
            // succeeded; the trailing slash lets callers append file names directly.
            val path: String = Environment.getExternalStorageDirectory().toString() + "/Luban/image/"
            val file = File(path)
            file.mkdirs()
            return path
        }

}
