/*
 * Immutable device record: every string field is nullable, while id, created_at and updated_at are
 * non-null Longs.
 */
package com.brasavio.yim.model.bean

data class DeviceInfo(
    val app_version: String?,
    val created_at: Long,
    val id: Long,
    val imei: String?,
    val mac_address: String?,
    val model_field: String?,
    val os_version: String?,
    val sign: String?,
    val umeng_token: String?,
    val os_name: String?,
    val unionid: String?,
    val updated_at: Long
)
