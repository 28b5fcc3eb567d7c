package com.fennoza.library.utils

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

// Falls back to empty preferences on I/O failures; any other error is rethrown.
suspend inline fun handleReadError(collector: FlowCollector<Preferences>, e: Throwable){
    when (e) {
        is IOException -> {
            e.printStackTrace()
            // Readers get empty preferences, so every key reads as missing instead of the flow
            // failing.
            collector.emit(emptyPreferences())
        }
        else -> throw e
    }
}
