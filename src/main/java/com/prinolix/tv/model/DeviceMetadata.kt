/*
 * Describes a device by its uid, name, platform and app version.
 */
package com.prinolix.tv.model

data class DeviceMetadata(
    val uid: String,
    val name: String,
    val platform: String,
    val appVersion: String
)
