/*
 * Writes a string under a DataStore preferences key built from the given name, replacing any
 * existing value.
 */
package com.fennoza.library.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

suspend fun saveStringDataEdit(preferences: MutablePreferences, name: String, value: String) {
    val dataStoreKey = stringPreferencesKey(name)
    preferences[dataStoreKey] = value
}
