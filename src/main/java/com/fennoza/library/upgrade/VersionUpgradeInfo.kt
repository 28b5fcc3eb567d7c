/*
 * Holds an upgrade descriptor read with Gson. Three fields accept either camelCase or snake_case
 * keys, and every field has a default value.
 */
package com.fennoza.library.upgrade

import com.google.gson.annotations.SerializedName

data class VersionUpgradeInfo(
    var url: String? = "",
    val force: Int = 0,
    @SerializedName(value = "versionCode", alternate = ["version_code"])
    val versionCode: Int = 1,
    @SerializedName(value = "versionName", alternate = ["version_name"])
    val versionName: String = "1.0.0",
    @SerializedName(value = "updateContent", alternate = ["update_content"])
    val updateContent: String? = "发现新版本",
    val md5: String? = "",
    val updated_at: Long = 0,
    val extra: String? = null,
    var extraInfo: ExtraInfo? = null,

    )
