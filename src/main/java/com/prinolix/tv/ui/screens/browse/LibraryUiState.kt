/*
 * Models the library browser screen as Loading, Ready or Error. Ready holds the chosen library and
 * category, the query, filters, sort and view mode, and the loaded items with their paging
 * counters. Changes are made by copying the state.
 */
package com.prinolix.tv.ui.screens.browse

import com.prinolix.tv.model.LibraryBrowserData
import com.prinolix.tv.model.LibraryCategorySummary
import com.prinolix.tv.model.LibrarySummary
import com.prinolix.tv.model.MediaItem

sealed interface LibraryUiState {
    data object Loading : LibraryUiState

    /**
     * total defaults to the size of items as passed, so a caller with a larger overall count must
     * pass it. page and pages both start at 1, so canLoadMore starts false.
     */
    data class Ready(
        val data: LibraryBrowserData,
        val selectedLibrary: LibrarySummary,
        val selectedCategory: LibraryCategorySummary? = null,
        val query: String = "",
        val typeFilter: LibraryTypeFilter = LibraryTypeFilter.All,
        val sort: LibrarySort = LibrarySort.Recent,
        val selectedLetter: String? = null,
        val viewMode: LibraryViewMode = LibraryViewMode.Library,
        val items: List<MediaItem> = emptyList(),
        val page: Int = 1,
        val pages: Int = 1,
        val total: Int = items.size,
        val focusRequestKey: Int = 0,
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
    ) : LibraryUiState {
        /**
         * More can load only while pages remain and no load runs; e.g. page 2 of 3 with isLoading
         * false gives true, and page 3 of 3 gives false.
         */
        val canLoadMore: Boolean
            get() = page < pages && !isLoading
    }

    data class Error(val message: String) : LibraryUiState
}
