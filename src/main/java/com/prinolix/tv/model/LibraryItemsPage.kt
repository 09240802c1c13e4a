/*
 * Holds one page of media items, with the page number, page count, and total.
 */
package com.prinolix.tv.model

data class LibraryItemsPage(val items: List<MediaItem>, val page: Int, val pages: Int, val total: Int)
