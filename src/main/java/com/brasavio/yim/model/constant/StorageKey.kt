/*
 * Constant string keys for stored values, shared so that writers and readers use identical names.
 */
package com.brasavio.yim.model.constant

/**
 * @ClassName: StorageKey
 */
object StorageKey {

    const val KEY_LOGIN = "key_login"
    const val KEY_SIGN = "sign"
    const val KEY_UNI_CACHE_NAME = "uniCacheName"

    const val KEY_IS_FIRST_LOAD = "isFirstLoad"

    const val KEY_UM_TOKEN = "umToken"
}
