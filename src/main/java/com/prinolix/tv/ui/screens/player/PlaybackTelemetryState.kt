package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.prinolix.tv.model.PlaybackTelemetry

/**
 * Saves the player's position for the Ready video with the current telemetry. Without [force] it
 * saves only while the player is playing, so the periodic save skips a paused or ended player.
 */
internal fun savePlaybackProgress(
    controller: PlayerController,
    state: PlayerUiState.Ready,
    player: ExoPlayer,
    rebufferCount: MutableState<Int>,
    rebufferSeconds: MutableState<Int>,
    pendingRebufferEvent: MutableState<Boolean>,
    force: Boolean = false,
) {
    // Pause, end and dispose pass force, so the final position is still saved after the player has
    // stopped; a forced save then reports paused as true.
    if (!force && !player.isPlaying) return
    controller.saveProgress(
        videoId = state.route.videoId,
        positionMs = player.currentPosition,
        paused = !player.isPlaying,
        telemetry = currentTelemetry(player, rebufferCount, rebufferSeconds, pendingRebufferEvent),
    )
}

/**
 * Telemetry for the next save: the buffer ahead of the position and the rebuffer counters the
 * listener keeps. A pending rebuffer is reported once, so reading it clears it.
 */
internal fun currentTelemetry(
    player: ExoPlayer,
    rebufferCount: MutableState<Int>,
    rebufferSeconds: MutableState<Int>,
    pendingRebufferEvent: MutableState<Boolean>,
    errorCode: String? = null,
    errorMessage: String? = null,
    isTerminalError: Boolean = false,
): PlaybackTelemetry {
    // Read and cleared in one step, so two saves in a row can never both report the same rebuffer.
    val rebuffered = pendingRebufferEvent.value
    pendingRebufferEvent.value = false
    // savePlaybackProgress leaves the error fields at their defaults, so its saves never carry an
    // error. For buffer, bufferedPosition 95_400 ms at position 80_000 ms gives 15 s; the division
    // drops the fraction.
    return PlaybackTelemetry(
        // A terminal error drops the buffered media, so no buffer is reported with it.
        bufferSeconds = if (isTerminalError) 0 else ((player.bufferedPosition - player.currentPosition) / 1000L).toInt(),
        rebufferCount = rebufferCount.value,
        rebufferSeconds = rebufferSeconds.value,
        rebuffered = rebuffered,
        playerErrorCode = errorCode,
        playerErrorMessage = errorMessage,
    )
}
