/*
 * Captures key and value in a suspend edit lambda that writes value as a double preference.
 */
package com.fennoza.library.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey

fun saveDoubleEdit(key: String, value: Double): suspend (MutablePreferences) -> Unit {
    return {
        it[doublePreferencesKey(key)] = value
    }
}
