/*
 * Loads the home dashboard for one session token and exposes the outcome as observable state.
 * load() rejects a blank token at once. Otherwise it sets Loading and fetches in the given scope,
 * turning a result into Ready and any thrown error into Error.
 */
package com.prinolix.tv.ui.screens.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prinolix.tv.data.HomeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeController(
    private val repository: HomeRepository,
    private val accessToken: String,
    private val scope: CoroutineScope
) {
    /**
     * Compose state, so readers recompose whenever load() changes it; only this class can write
     * it.
     */
    var state: HomeUiState by mutableStateOf<HomeUiState>(HomeUiState.Loading)
        private set

    fun load() {
        if (accessToken.isBlank()) {
            state = HomeUiState.Error("No active session token was available.")
            return
        }

        state = HomeUiState.Loading
        scope.launch {
            state = runCatching { repository.loadHome(accessToken) }
                .fold(
                    onSuccess = { HomeUiState.Ready(it) },
                    onFailure = {
                        HomeUiState.Error(
                            it.message ?: "Unable to load the home screen."
                        )
                    }
                )
        }
    }
}
