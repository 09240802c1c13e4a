/*
 * Player screen states, each holding the route; only Ready carries a session and an optional
 * message.
 */
package com.prinolix.tv.ui.screens.player

import com.prinolix.tv.model.PlaybackRoute
import com.prinolix.tv.model.PlaybackSession

sealed interface PlayerUiState {
  data class Loading(val route: PlaybackRoute) : PlayerUiState
  data class Error(val route: PlaybackRoute, val message: String) : PlayerUiState
  data class Ready(val route: PlaybackRoute, val session: PlaybackSession, val message: String? = null) : PlayerUiState
}
