/*
 * Holds a device record in which only the integer id is non-null.
 */
package com.prinolix.tv.model

data class AuthDevice(
    val id: Int,
    val name: String?,
    val platform: String?,
    val lastSeenAt: String?,
)
