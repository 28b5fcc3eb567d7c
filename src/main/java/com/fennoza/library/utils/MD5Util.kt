/*
 * Computes MD5 digests of a string or of a file's bytes, and both paths render the digest as
 * lowercase hex through one converter. Each returns null when hashing fails.
 */
package com.fennoza.library.utils

import android.util.Log
import com.fennoza.library.net.utils.LogUtils

import java.io.FileInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * md5加密工具类
 */
object MD5Util {

    /**
     * 对 content 加密
     *
     * @param content 要加密的文本
     * @return [content] 的加密文本
     */
    fun str(content: String): String? {
        return try {
            val instance = MessageDigest.getInstance("MD5")
            // toByteArray encodes as UTF-8, and the digest is always 16 bytes, so the result is
            // always 32 hex characters.
            instance.update(content.toByteArray())
            val digest = instance.digest()
            byte2HexString(digest)
        } catch (e: NoSuchAlgorithmException) {
            LogUtils.e("Exception MD5Util.generateMD5():\n${Log.getStackTraceString(e)}")
            null
        }
    }

    private fun byte2HexString(datas: ByteArray): String {
        val builder = StringBuilder()
        for (data in datas) {
            // Masking with 0xFF treats the byte as unsigned, so -1 becomes 255, "ff"; a byte of 5
            // gives "5", which is padded to "05" so every byte takes two characters.
            var hex = Integer.toHexString(0xFF and data.toInt())
            if (hex.length < 2) {
                hex = "0$hex"
            }
            builder.append(hex)
        }
        return builder.toString()
    }

    /**
     * 对整个文件内容进行加密
     *
     * @param path 文件路径
     * @return 文件内容的加密文本，失败时为 null
     */
    fun file(path: String): String? {
        var fileInputStream: FileInputStream? = null
        return try {
            val instance = MessageDigest.getInstance("MD5")
            fileInputStream = FileInputStream(path)
            val tmp = ByteArray(2048)
            // The file is read in 2048-byte chunks, so it is never held whole in memory; the loop
            // ends when read returns -1 at end of stream.
            var len = fileInputStream.read(tmp)
            while (len > 0) {
                instance.update(tmp, 0, len)
                len = fileInputStream.read(tmp)
            }
            val digest = instance.digest()
            byte2HexString(digest)
        } catch (e: Exception) {
            LogUtils.e("Exception MD5Util.generateMD5():\n${Log.getStackTraceString(e)}")
            null
        } finally {
            try {
                fileInputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
