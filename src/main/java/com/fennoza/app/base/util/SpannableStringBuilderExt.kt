/*
 * Helpers that append nullable text to a SpannableStringBuilder, returning the builder so calls
 * can be chained; a null text leaves it unchanged. The span overloads apply their spans only to
 * the range just appended. They find that range as the builder length minus the text's length,
 * measured after the append. The price helpers turn a price into a plain decimal string and drop
 * trailing fractional zeros. The integer digits get one text size, and the point with its decimals
 * another, each optionally bold.
 */
package com.fennoza.app.base.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan

/**
 * 如果text是null，则返回自身
 */
fun SpannableStringBuilder.appendCheckNull(text: CharSequence?): SpannableStringBuilder {
    return if (text == null) {
        this
    } else {
        append(text)
    }
}

/**
 * Every span covers only the appended range. INCLUSIVE_EXCLUSIVE means text later inserted at the
 * range's start grows the span, but text inserted at its end does not.
 */
fun SpannableStringBuilder.appendCheckNull(
    text: CharSequence?, vararg spans: Any
): SpannableStringBuilder {
    return if (text == null) {
        this
    } else {
        val textLength = text.length
        append(text)
        for (span in spans) {
            setSpan(
                span, length - textLength, length, SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        this
    }
}

fun SpannableStringBuilder.appendCheckNull(
    text: CharSequence?, span: Any
): SpannableStringBuilder {
    return if (text == null) {
        this
    } else {
        val textLength = text.length
        append(text)
        setSpan(span, length - textLength, length, SPAN_INCLUSIVE_EXCLUSIVE)
        this
    }
}

fun SpannableStringBuilder.appendPrice(
    price: Double?,
    firstTextSize: Int,
    secondTextSize: Int,
    isFirstBold: Boolean = false,
    isSecondBold: Boolean = false
): SpannableStringBuilder {
    // A Double such as 12.0 becomes "12.0", which the String overload trims to "12"; 1.0E7
    // becomes "10000000", never exponent notation.
    var numberStr = price?.toBigDecimal()?.toPlainString()
    // This is null only when price is null, so a null price appends nothing.
    return if (numberStr == null) {
        this
    } else {
        this.appendPrice(numberStr, firstTextSize, secondTextSize, isFirstBold, isSecondBold)
    }
}

fun SpannableStringBuilder.appendPrice(
    price: String?,
    firstTextSize: Int,
    secondTextSize: Int,
    isFirstBold: Boolean = false,
    isSecondBold: Boolean = false
): SpannableStringBuilder {


    return if (price == null) {
        this
    } else {
        var numberStr = price.numberRemovePointZero() ?: ""


        val textLength = numberStr.length
        append(numberStr)

        // The number string object itself is attached as a span over the appended range.
        setSpan(
            numberStr, length - textLength, length, SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Offsets here are relative to numberStr; adding length - textLength shifts them to
        // builder positions. For example, "12.5" appended after "¥" gives offset 1, so the first
        // size covers [1,3) and the second covers [3,5).
        var span1Start = 0
        var pointIndex = numberStr.indexOf(".")
        var span1End = if (pointIndex >= 0) {
            pointIndex
        } else {
            numberStr.length
        }
        setSpan(
            AbsoluteSizeSpan(firstTextSize),
            span1Start + length - textLength,
            span1End + length - textLength,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )

        if (isFirstBold) {

            setSpan(
                StyleSpan(Typeface.BOLD),
                span1Start + length - textLength,
                span1End + length - textLength,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // A string with no point, such as "12", gets only the first size and style. The second
        // span starts at the point, so the point takes the second size.
        if (pointIndex >= 0) {
            setSpan(
                AbsoluteSizeSpan(secondTextSize),
                span1End + length - textLength,
                length - textLength + numberStr.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )

            if (isSecondBold) {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    span1End + length - textLength,
                    length - textLength + numberStr.length,
                    SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        this
    }
}

/**
 * Strips trailing fractional zeros, then a dangling point: "12.50" becomes "12.5" and "12.00"
 * becomes "12". Strings without a point, like "100", stay intact.
 */
private fun String.numberRemovePointZero(): String? {
    var newNumber: String? = this
    newNumber?.apply {
        // A point at index 0, as in ".50", is not > 0, so such strings are returned untouched.
        if (indexOf(".") > 0) {
            //正则掉末尾无用的0
            newNumber = replace("0+?$".toRegex(), "")
            //正则掉末尾的小数点
            newNumber = newNumber?.replace("[.]$".toRegex(), "")
        }
    }
    return newNumber
}
