/*
 * Produces a suspend lambda for preference edits that overwrites or adds an int entry named key.
 */
package com.fennoza.library.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

fun saveIntEdit(key: String, value: Int): suspend (MutablePreferences) -> Unit {
    return {
        it[intPreferencesKey(key)] = value
    }
}
