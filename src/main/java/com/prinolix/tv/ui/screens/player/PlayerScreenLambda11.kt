package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.PlaybackRoute

/**
 * Captures the arguments of one composable call so it can be re-invoked with a new composer and
 * changed-flags, forwarding every captured value unchanged.
 */
internal class PlayerScreenLambda11(
    private val route: PlaybackRoute,
    private val controller: PlayerController,
    private val onBack: () -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int
) : (Composer?, Int) -> Unit {
  override fun invoke(p1: Composer?, p2: Int) {
    screenLambda11(route, controller, onBack, content, modifier, changed, defaults, p1, p2)
  }
}
