/*
 * Ends the player's lifetime when the Compose effect is disposed, using the same shared rebuffer
 * state as the listener.
 */
package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * On dispose, detaches the listener, saves the final playback progress and releases the player.
 */
internal class PlayerSurfaceDisposable(
    private val player: ExoPlayer,
    private val listener: MediaPlayerListener,
    private val controller: PlayerController,
    private val state: PlayerUiState.Ready,
    private val rebufferCount: MutableState<Int>,
    private val rebufferSeconds: MutableState<Int>,
    private val pendingRebufferEvent: MutableState<Boolean>
) : DisposableEffectResult {
  override fun dispose() {
    // The listener is removed first so it gets no further callbacks during the final save or the
    // release.
    player.removeListener(listener)
    savePlaybackProgress(controller, state, player, rebufferCount, rebufferSeconds, pendingRebufferEvent, force = true)
    // Release comes last because the save above still reads the player's position.
    player.release()
  }
}
