/*
 * Pairs an update-available flag with a release that may be null.
 */
package com.prinolix.tv.model

data class AppUpdateInfo(
    val updateAvailable: Boolean,
    val release: AppRelease?,
)
