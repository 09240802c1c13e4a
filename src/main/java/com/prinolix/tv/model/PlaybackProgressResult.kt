/*
 * Immutable result pairing a stop-playback flag with a limit and an active-playback count.
 */
package com.prinolix.tv.model

data class PlaybackProgressResult(
    val stopPlayback: Boolean,
    val limit: Int,
    val activePlaybacks: Int,
)
