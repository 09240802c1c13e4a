/*
 * One page of watch-list items with its page number, page count and total.
 */
package com.prinolix.tv.model

data class WatchListPage(
    val items: List<MediaItem>,
    val page: Int,
    val pages: Int,
    val total: Int
)
