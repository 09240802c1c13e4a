/*
 * Immutable playback target where subtitle defaults to null and start position to 0 seconds.
 */
package com.prinolix.tv.model

data class PlaybackRoute(
    val videoId: Int,
    val title: String,
    val subtitle: String? = null,
    val startPositionSeconds: Int = 0,
)
