/*
 * Defines the search screen's states: idle, loading for a query, ready with results, or failed for
 * a query with a message.
 */
package com.prinolix.tv.ui.screens.browse

import com.prinolix.tv.model.SearchResults

sealed interface SearchUiState {
    data object Idle : SearchUiState
    data class Loading(val query: String) : SearchUiState
    data class Ready(val results: SearchResults) : SearchUiState
    data class Error(val query: String, val message: String) : SearchUiState
}
