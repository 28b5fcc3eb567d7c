/*
 * Recognizes web addresses in text. A quick prefix test accepts http, https or www, and a regex
 * search either returns the first URL it finds or requires the whole trimmed text to be a single
 * URL. The regex is compiled only once and kept in a field for later calls.
 */
package com.fennoza.library.utils

import android.text.TextUtils
import java.util.Locale
import java.util.regex.Pattern

object HttpUtils {
    private const val protocol_www = "www."
    private const val protocol_http = "http://"
    private const val protocol_https = "https://"

    fun isHttpUrl(path: String?): Boolean {
        if (path == null) {
            return false
        }
        return path.lowercase(Locale.getDefault()).startsWith(protocol_https)
                || path.lowercase(Locale.getDefault()).startsWith(protocol_http)
                || path.lowercase(Locale.getDefault()).startsWith(protocol_www)
    }

    private var pattern: Pattern? = null

    /**
     * @param isMatchAll 当isMatchAll 为false时，只检查str中是否包含完整的URL，true是检查整个str是否完全属于URL
     */
    fun matchUrl(text: String?, isMatchAll: Boolean): String? {
        val trimmed = if (null == text || TextUtils.isEmpty(text)) return null else text.trim()
        if (null == pattern) {
            pattern = Pattern.compile("(^[a-z0-9._-]+\\.(com|cn|net|org|edu|gov|mil|biz|info|name|museum|us|ca|uk|hk|tw|jp|it|io|me)(/[\\u4e00-\\u9fa5a-zA-Z0-9&%_./-~-,'+$#]*)?$)|((http|https)://(([a-zA-Z0-9._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})?(/[\\u4e00-\\u9fa5a-zA-Z0-9&%_./-~-,'+$#]*)?)")
        }
        val matcher = pattern!!.matcher(trimmed)
        if (matcher.find()) {
            val url = matcher.group()
            return if (isMatchAll) {
                if (TextUtils.equals(trimmed, url)) url else null
            } else {
                url
            }
        }
        return null
    }
}
