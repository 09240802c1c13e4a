/*
 * Groups a device code, user code, verification URI and two durations in seconds.
 */
package com.prinolix.tv.model

data class DeviceCodeChallenge(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int
)
