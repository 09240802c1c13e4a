/*
 * Carries four strings describing a device and the app version.
 */
package com.prinolix.tv.model

data class SettingsDeviceInfo(
    val name: String,
    val uidLabel: String,
    val platform: String,
    val appVersion: String
)
