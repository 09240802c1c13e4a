/*
 * Represents the watch list screen as loading, failed, or ready with items, query text and paging
 * counters.
 */
package com.prinolix.tv.ui.screens.browse

import com.prinolix.tv.model.MediaItem

sealed interface WatchListUiState {
    data object Loading : WatchListUiState
    data class Error(val message: String) : WatchListUiState
    data class Ready(
        val items: List<MediaItem>,
        val query: String = "",
        val page: Int = 1,
        val pages: Int = 1,
        val total: Int = items.size,
        val isLoading: Boolean = false,
        val infoMessage: String? = null,
        val errorMessage: String? = null,
    ) : WatchListUiState {
        /**
         * Page 2 of 3 while idle gives true; page 3 of 3 gives false.
         */
        val canLoadMore: Boolean get() = page < pages && !isLoading
    }
}
