/*
 * Converts nullable strings to numbers with zero as the fallback for null or unparsable text,
 * formats large counts with 万 and 亿, and builds a BigDecimal from a string.
 */
package com.fennoza.library.utils.ext

import java.math.BigDecimal

/**
 * 类型转换处理
 */
fun String?.toIntOrZero() = this?.toIntOrNull() ?: 0

fun String?.toLongOrZero() = this?.toLongOrNull() ?: 0L

fun String?.toFloatOrZero() = this?.toFloatOrNull() ?: 0F

fun String?.toDoubleOrZero() = this?.toDoubleOrNull() ?: 0.0

/**
 * 将某数字转换成万 亿
 */
fun Float.toNumberToTenThousand(): String = when {
    // 250000000F gives "2.50亿"; String.format uses the default locale, so the decimal mark can
    // differ.
    this >= 100000000 -> "${String.format("%.2f", this / 100000000)}亿"
    // 123456F gives "12.35万"; below 10000 fractions are truncated, so 9999.9 gives "9999".
    this >= 10000 -> "${String.format("%.2f", this / 10000)}万"
    else -> this.toLong().toString()
}

/**
 * Only null or empty maps to zero; other non-numeric text still throws NumberFormatException.
 */
fun String?.toBigDecimalOrZero() = BigDecimal(if (isNullOrEmpty()) "0" else this)
