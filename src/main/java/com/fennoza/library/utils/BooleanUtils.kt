package com.fennoza.library.utils

/**
 * boolean工具类
 */
class BooleanUtils {

    companion object {
        fun toBoolean(value : Any?) : Boolean {
            // Only "y", "1", "true" and the Int 1 give true. The match is case-sensitive, so "Y"
            // or "TRUE" give false.
            return value == "y" || value == 1 || value == "true" || value == "1"
        }

        fun isGreaterThanZero(gold: String?): Boolean {
            // Null or non-numeric text counts as 0.0, so it gives false.
            val doubleValue = gold?.toDoubleOrNull() ?: 0.0
            return doubleValue > 0
        }
    }
}
