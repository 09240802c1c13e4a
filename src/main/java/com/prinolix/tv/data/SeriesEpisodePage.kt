/*
 * Carries one page of media items with its page number and page count.
 */
package com.prinolix.tv.data

import com.prinolix.tv.model.MediaItem

data class SeriesEpisodePage(
    val items: List<MediaItem>,
    val page: Int,
    val pages: Int
)
