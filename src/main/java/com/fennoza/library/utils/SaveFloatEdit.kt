/*
 * Returns a deferred edit, shaped like DataStore's edit transform, that sets a float entry named
 * key.
 */
package com.fennoza.library.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.floatPreferencesKey

fun saveFloatEdit(key: String, value: Float): suspend (MutablePreferences) -> Unit {
    return {
        it[floatPreferencesKey(key)] = value
    }
}
