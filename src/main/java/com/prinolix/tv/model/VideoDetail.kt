/*
 * Bundles one media item with its series context, credits, episodes, versions, related items and
 * watch-list flag as one immutable value.
 */
package com.prinolix.tv.model

/**
 * Only ratingMessage and actionMessage default to null, so every other field must be passed.
 */
data class VideoDetail(
    val item: MediaItem,
    val available: Boolean,
    val seriesId: Int?,
    val seriesTitle: String?,
    val libraryName: String?,
    val director: String?,
    val finishesAtLabel: String?,
    val subtitleLanguage: String?,
    val credits: List<MediaCredit>,
    val episodes: List<MediaItem>,
    val versions: List<MediaVersion>,
    val nextEpisode: NextEpisode?,
    val related: List<MediaItem>,
    val inWatchList: Boolean,
    val ratingMessage: String? = null,
    val actionMessage: String? = null
)
