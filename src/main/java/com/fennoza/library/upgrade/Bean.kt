/*
 * Null-safe helpers: force must equal 1, and an empty extra allows local APK reuse.
 */
package com.fennoza.library.upgrade

fun VersionUpgradeInfo?.isForce(): Boolean =
    if (this == null) false else this.force == 1

fun VersionUpgradeInfo?.canInstallLocalApk(): Boolean =
    if (this == null) false else this.extra.isNullOrEmpty() || (extraInfo?.android?.tryInstallLocalApk ?: false)
