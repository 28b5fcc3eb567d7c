/*
 * Wraps a long preference write in a suspend lambda; nothing is stored until it runs.
 */
package com.fennoza.library.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

fun saveLongEdit(key: String, value: Long): suspend (MutablePreferences) -> Unit {
    return {
        it[longPreferencesKey(key)] = value
    }
}
