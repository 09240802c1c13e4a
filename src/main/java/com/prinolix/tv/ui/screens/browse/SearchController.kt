/*
 * Runs text searches through a BrowseDataSource and exposes the query, the result state and recent
 * searches as Compose state. Each submit bumps a generation counter and launches its request in
 * the given scope. A reply or error is applied only if no newer submit or clear happened in the
 * meantime. Searches whose results are applied are saved to history, and the store returns the
 * list to show.
 */
package com.prinolix.tv.ui.screens.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.prinolix.tv.data.BrowseDataSource
import com.prinolix.tv.data.SearchHistoryStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SearchController(
    private val repository: BrowseDataSource,
    private val historyStore: SearchHistoryStore,
    private val accessToken: String,
    private val scope: CoroutineScope,
) {
    var state by mutableStateOf<SearchUiState>(SearchUiState.Idle)
        private set
    var query by mutableStateOf("")
        private set
    var recentSearches by mutableStateOf(historyStore.load())
        private set

    private var searchGeneration = 0

    /**
     * Caps typed input at 200 characters; unlike submitSearch, it does not trim.
     */
    fun updateQuery(value: String) { query = value.take(200) }

    fun submitSearch(value: String = query) {
        val clean = value.trim()
        query = clean
        if (clean.isBlank()) {
            // Incrementing also prevents a blank submit from being overwritten by
            // an in-flight older request.
            searchGeneration++
            state = SearchUiState.Idle
            return
        }
        // Each request captures its own generation; e.g. submitting "a" and then "ab" gives 1 and
        // 2, so a late reply for "a" sees 2 and is dropped.
        val generation = ++searchGeneration
        state = SearchUiState.Loading(clean)
        scope.launch {
            try {
                val results = repository.search(accessToken, clean)
                if (generation != searchGeneration) return@launch
                // History is saved only for a search whose results are still current.
                recentSearches = historyStore.save(clean)
                state = SearchUiState.Ready(results)
            } catch (error: Throwable) {
                if (generation != searchGeneration) return@launch
                // A missing or blank error message falls back to a fixed text.
                state = SearchUiState.Error(
                    clean,
                    error.message?.takeIf { it.isNotBlank() } ?: "Search is unavailable.",
                )
            }
        }
    }

    fun useRecentSearch(value: String) {
        updateQuery(value)
        submitSearch(value)
    }

    fun clearHistory() { recentSearches = historyStore.clear() }
    fun clearResults() {
        query = ""
        // Bumping the generation makes any reply still in flight be dropped after the clear.
        searchGeneration++
        state = SearchUiState.Idle
    }
}
