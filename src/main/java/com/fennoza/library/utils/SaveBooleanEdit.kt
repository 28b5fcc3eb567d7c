/*
 * Builds a suspend edit lambda that, only when invoked, stores value under a boolean key named
 * key.
 */
package com.fennoza.library.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

fun saveBooleanEdit(key: String, value: Boolean): suspend (MutablePreferences) -> Unit {
    return {
        it[booleanPreferencesKey(key)] = value
    }
}
