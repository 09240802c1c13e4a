/*
 * Counts rebuffering stalls and saves playback progress as an ExoPlayer listener. All stall
 * counters are MutableState objects shared with the owner, so values written here survive and are
 * read by later saves and telemetry. A stall is measured only after onRenderedFirstFrame has set
 * the flag: it opens on BUFFERING and closes on the next READY.
 */
package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Listener for the ExoPlayer wired by [MediaPlayerSurface]. */
internal class MediaPlayerListener(
    private val firstFrameRendered: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val rebufferStartMs: MutableState<Long?>,
    private val bufferingAfterFirstFrame: MutableState<Boolean>,
    private val rebufferCount: MutableState<Int>,
    private val rebufferSeconds: MutableState<Int>,
    private val pendingRebufferEvent: MutableState<Boolean>,
    private val controller: PlayerController,
    private val state: PlayerUiState.Ready
) : Player.Listener {
  override fun onRenderedFirstFrame() {
    firstFrameRendered.value = true
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    when (playbackState) {
      Player.STATE_BUFFERING -> {
        // Only the first BUFFERING of a stall sets the start time, because a non-null start is
        // never overwritten, so repeated BUFFERING events do not restart the timer.
        if (firstFrameRendered.value && rebufferStartMs.value == null) {
          rebufferStartMs.value = System.currentTimeMillis()
          bufferingAfterFirstFrame.value = true
        }
      }
      Player.STATE_READY -> {
        // The start time is read before the reset below, and the reset happens whether or not a
        // stall is counted, so the next BUFFERING always opens a fresh window.
        val startedAt = rebufferStartMs.value
        bufferingAfterFirstFrame.value = false
        rebufferStartMs.value = null
        if (startedAt != null) {
          // Rounds to the nearest second: a 1499 ms stall gives (1499 + 500) / 1000 = 1, and a 400
          // ms stall gives 0, which is dropped by the check below.
          val seconds = ((System.currentTimeMillis() - startedAt + 500L) / 1000L).toInt().coerceAtLeast(0)
          if (seconds > 0) {
            rebufferCount.value += 1
            rebufferSeconds.value += seconds
            pendingRebufferEvent.value = true
            // The save is forced only when the player is not playing at the moment READY arrives.
            savePlaybackProgress(
              controller = controller,
              state = state,
              player = player,
              rebufferCount = rebufferCount,
              rebufferSeconds = rebufferSeconds,
              pendingRebufferEvent = pendingRebufferEvent,
              force = !player.isPlaying,
            )
          }
        }
      }
      // End of playback always saves with force set.
      Player.STATE_ENDED -> savePlaybackProgress(controller, state, player, rebufferCount, rebufferSeconds, pendingRebufferEvent, force = true)
    }
  }

  override fun onPlayerError(error: PlaybackException) {
    // A player error saves the position as paused with terminal error telemetry, then asks the
    // controller to recover the stream from that same position.
    controller.saveProgress(
      videoId = state.route.videoId,
      positionMs = player.currentPosition,
      paused = true,
      telemetry = currentTelemetry(
        player = player,
        rebufferCount = rebufferCount,
        rebufferSeconds = rebufferSeconds,
        pendingRebufferEvent = pendingRebufferEvent,
        errorCode = error.errorCodeName,
        errorMessage = error.message,
        isTerminalError = true,
      ),
    )
    controller.recoverStream(state.route.videoId, player.currentPosition, "Recovering stream...")
  }
}
