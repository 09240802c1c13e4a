/*
 * Holds one app build's metadata; the download details, minimum supported version and publish time
 * may be null.
 */
package com.prinolix.tv.model

data class AppRelease(
    val channel: String,
    val versionCode: Int,
    val versionName: String,
    val mandatory: Boolean,
    val minSupportedVersionCode: Int?,
    val apkUrl: String?,
    val apkSha256: String?,
    val apkSizeBytes: Long?,
    val changelogSummary: String?,
    val changelogItems: List<String>,
    val publishedAt: String?,
)
