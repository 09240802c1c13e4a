/*
 * The three exclusive states of the home screen: loading, a loaded dashboard, or an error message.
 */
package com.prinolix.tv.ui.screens.home

import com.prinolix.tv.model.HomeDashboard

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Ready(val dashboard: HomeDashboard) : HomeUiState
    data class Error(val message: String) : HomeUiState
}
