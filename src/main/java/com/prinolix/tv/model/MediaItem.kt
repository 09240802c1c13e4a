/*
 * Holds the display and playback data for one catalog entry: text labels, genres, artwork colors,
 * optional image URLs, resume position, progress and a series link.
 */
package com.prinolix.tv.model

import androidx.compose.ui.graphics.Color

/**
 * Only the display fields are required; the seconds values default to 0 and the rest to null.
 */
data class MediaItem(
    val id: String,
    val title: String,
    val eyebrow: String,
    val type: MediaType,
    val year: String,
    val duration: String,
    val quality: String,
    val rating: String,
    val synopsis: String,
    val genres: List<String>,
    val artwork: List<Color>,
    val resumeSeconds: Int = 0,
    val durationSeconds: Int = 0,
    val progress: Float? = null,
    val progressLabel: String? = null,
    val seasonEpisode: String? = null,
    val posterUrl: String? = null,
    val posterThumbUrl: String? = null,
    val backdropUrl: String? = null,
    val contentRating: String? = null,
    val hasSubtitles: Boolean? = null,
    val seriesId: Int? = null
)
