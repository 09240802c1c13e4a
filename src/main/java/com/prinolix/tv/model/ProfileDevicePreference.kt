/*
 * Holds two optional profile ids and a trustedUntil string; every field defaults to null.
 */
package com.prinolix.tv.model

data class ProfileDevicePreference(
    val autoLoginProfileId: Int? = null,
    val trustedProfileId: Int? = null,
    val trustedUntil: String? = null,
)
