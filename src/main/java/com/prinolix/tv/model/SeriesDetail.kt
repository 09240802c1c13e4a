/*
 * Bundles a series with watch progress, credits, related items, messages and one page of episodes.
 */
package com.prinolix.tv.model

data class SeriesDetail(
    val item: MediaItem,
    val totalEpisodes: Int,
    val watchedEpisodes: Int,
    val progressPercent: Int,
    val nextEpisode: NextEpisode?,
    val credits: List<MediaCredit>,
    val episodes: List<MediaItem>,
    val page: Int,
    val pages: Int,
    val related: List<MediaItem>,
    val ratingMessage: String? = null,
    val actionMessage: String? = null
) {
    /**
     * Page 2 of 3 allows loading more; page 3 of 3 does not.
     */
    val canLoadMore: Boolean
        get() = page < pages
}
