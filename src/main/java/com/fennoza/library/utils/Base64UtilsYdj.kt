package com.fennoza.library.utils

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Base64解码
 */
object Base64UtilsYdj {


    /**
     * 转成Base64字符串 默认不换行
     */
    fun encodeToString(string: String, flags: Int = Base64.NO_WRAP) =
        String(Base64.encode(string.toByteArray(), flags))


    /**
     * 将Base64字符串 解码为字符串
     */
    fun decoderToString(string: String): String {
        // The input is padded with '=' to a multiple of 4, so a 6-char input gets 2 appended. If
        // that decodes to empty, the raw input is tried. On any exception the raw input is
        // decoded, and "" is returned if that fails too.
        return try {
            var padded = string
            // 补占位符
            if (padded.length % 4 != 0) {
                for (i in 0 until 4 - padded.length % 4) {
                    padded += "="
                }
                val b = Base64.decode(padded.toByteArray(), Base64.DEFAULT)
                val s = String(b)
                return if (s.isNotEmpty()) s else String(
                    Base64.decode(
                        string.toByteArray(),
                        Base64.DEFAULT
                    )
                )
            }

            String(
                Base64.decode(
                    padded.toByteArray(),
                    Base64.DEFAULT
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                String(
                    Base64.decode(
                        string.toByteArray(),
                        Base64.DEFAULT
                    )
                )
            } catch (ex: Exception) {
                ""
            }
        }
    }

    /**
     * Returns null only when the charset is unsupported.
     */
    fun encodeChinese(string: String): String? {
        try {
            return URLEncoder.encode(string, "utf-8")
        } catch (e: UnsupportedEncodingException) {
        }
        return null
    }

    /**
     * 是否是base64字符串
     */
    fun isBase64Str(string: String?): Pair<Boolean, String> {
        // Counts as Base64 only when it decodes to non-empty text. The decoded text comes back
        // with true.
        val b64 = if(string != null) decoderToString(string) else null
        if (b64.isNullOrEmpty()) {
            return false to ""
        }
        return true to b64
    }


    fun isBase64(string: String?): Boolean {
        return if (string.isNullOrEmpty()) {
            false
        } else decoderToString(string).isNotEmpty()
    }

}
