/*
 * Returns the first run of digits in a URL, so "/item/42/p3" gives "42", or null when the URL has
 * no digits.
 */
package com.fennoza.library.utils

import java.util.regex.Pattern

object StringUtils {
    fun extractNumberFromUrl(url: String): String? {
        val pattern = Pattern.compile("\\d+")
        val matcher = pattern.matcher(url)

        return if (matcher.find()) {
            matcher.group()
        } else {
            null
        }
    }
}
