/*
 * Holds one process-wide Mutex, created on first use, that serializes background launches.
 */
@file:JvmName("MPLaunchMgrKt")

package com.fennoza.library.mp

import kotlinx.coroutines.sync.Mutex

val mutex by lazy {
    Mutex()
}
