/*
 * Player telemetry where every field has a default, so PlaybackTelemetry() holds zero counts,
 * rebuffered false and no error.
 */
package com.prinolix.tv.model

data class PlaybackTelemetry(
    val bufferSeconds: Int = 0,
    val rebufferCount: Int = 0,
    val rebufferSeconds: Int = 0,
    val rebuffered: Boolean = false,
    val playerErrorCode: String? = null,
    val playerErrorMessage: String? = null,
)
