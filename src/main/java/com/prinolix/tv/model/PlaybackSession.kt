/*
 * Immutable description of a playable stream: its URL, token expiry as a string plus a TTL in
 * seconds, subtitle fields, audio and subtitle track lists, and an optional next episode.
 */
package com.prinolix.tv.model

data class PlaybackSession(
    val streamUrl: String,
    val tokenExpiresAt: String?,
    val tokenTtlSeconds: Int,
    val hasSubtitles: Boolean,
    val subtitleUrl: String?,
    val subtitleLanguage: String?,
    val audioTracks: List<PlaybackTrack>,
    val subtitleTracks: List<PlaybackTrack>,
    val nextEpisode: NextEpisode?,
)
