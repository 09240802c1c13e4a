/*
 * Represents the detail screen as empty, loading or failed for a route, or ready with video,
 * series, genre or person detail; only series adds a loading-more flag.
 */
package com.prinolix.tv.ui.screens.detail

import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.GenreDetail
import com.prinolix.tv.model.PersonDetail
import com.prinolix.tv.model.SeriesDetail
import com.prinolix.tv.model.VideoDetail

sealed interface DetailUiState {
    data object Empty : DetailUiState
    /**
     * Loading and Error both keep the route being requested.
     */
    data class Loading(val route: DetailRoute) : DetailUiState
    data class Error(val route: DetailRoute, val message: String) : DetailUiState
    data class VideoReady(val detail: VideoDetail) : DetailUiState
    data class SeriesReady(val detail: SeriesDetail, val loadingMore: Boolean = false) : DetailUiState
    data class GenreReady(val detail: GenreDetail) : DetailUiState
    data class PersonReady(val detail: PersonDetail) : DetailUiState
}
