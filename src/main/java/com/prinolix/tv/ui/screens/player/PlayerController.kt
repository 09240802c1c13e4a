/*
 * Drives the player screen's observable state from a playback repository. start moves the state to
 * Loading and then to Ready or Error. saveProgress, refreshStatus and recoverStream later act on
 * that Ready state. Each call launches work on the given scope and reads the state again after its
 * repository call returns. Those later calls change the state only when it is Ready for the same
 * videoId, so results for a video no longer shown are dropped.
 */
package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prinolix.tv.data.PlaybackRepository
import com.prinolix.tv.model.PlaybackRoute
import com.prinolix.tv.model.PlaybackTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerController(
    private val repository: PlaybackRepository,
    private val accessToken: String,
    private val scope: CoroutineScope,
) {
    var state by mutableStateOf<PlayerUiState?>(null)
        private set

    /**
     * Set while a recoverStream coroutine runs, so repeated failure callbacks cause only one
     * recovery request.
     */
    private var recoveryInFlight = false

    // Lets only the most recent start() publish its result.
    private var startGeneration = 0

    fun start(route: PlaybackRoute) {
        // Each call claims a new number, so a slower earlier load that finishes later cannot
        // overwrite the newer route's state.
        val generation = ++startGeneration
        // A new start clears the guard so recovery is not blocked for the new route by a recovery
        // left over from the previous one.
        recoveryInFlight = false
        state = PlayerUiState.Loading(route)
        scope.launch {
            val nextState = try {
                PlayerUiState.Ready(route, repository.start(accessToken, route.videoId))
            } catch (error: Throwable) {
                // A blank or missing exception message falls back to a fixed text.
                PlayerUiState.Error(route, error.message.orEmpty().ifBlank { "Playback could not start." })
            }
            // Results whose generation is no longer current are discarded silently.
            if (generation == startGeneration) state = nextState
        }
    }

    /** The newest progress save, so whoever shows the position next can wait for it to land. */
    var lastSave: Job? = null
        private set

    fun saveProgress(
        videoId: Int,
        positionMs: Long,
        paused: Boolean,
        telemetry: PlaybackTelemetry = PlaybackTelemetry(),
    ) {
        lastSave = scope.launch {
            // Negative positions are clamped to zero and milliseconds are truncated to seconds,
            // e.g. 61999 becomes 61; a failed save is swallowed by runCatching.
            runCatching { repository.saveProgress(accessToken, videoId, positionMs.coerceAtLeast(0) / 1000, paused, telemetry) }
                .onSuccess { result ->
                    if (result.stopPlayback) {
                        // A stop signal ends playback only if the screen is still Ready for the
                        // video that was saved.
                        val current = state as? PlayerUiState.Ready ?: return@onSuccess
                        if (current.route.videoId == videoId) state = PlayerUiState.Error(
                            current.route,
                            "Playback limit reached. This account allows ${result.limit} stream${if (result.limit == 1) "" else "s"}.",
                        )
                    }
                }
        }
    }

    fun refreshStatus(videoId: Int) {
        scope.launch {
            // A failed status check is ignored, and the state is left unchanged.
            val status = runCatching { repository.status(accessToken, videoId) }.getOrNull() ?: return@launch
            val current = state as? PlayerUiState.Ready ?: return@launch
            if (current.route.videoId != videoId) return@launch
            if (status.revoke) state = PlayerUiState.Error(
                current.route,
                status.message ?: "Playback is no longer allowed for this account.",
            )
        }
    }

    fun recoverStream(videoId: Int, currentPositionMs: Long, reason: String? = null) {
        // A call made while a recovery is already running is dropped, not queued.
        if (recoveryInFlight) return
        recoveryInFlight = true
        scope.launch {
            try {
                val status = repository.status(accessToken, videoId, true)
                val current = state as? PlayerUiState.Ready ?: return@launch
                if (current.route.videoId != videoId) return@launch
                if (status.revoke) {
                    state = PlayerUiState.Error(
                        current.route,
                        status.message ?: "Playback is no longer allowed for this account.",
                    )
                    return@launch
                }
                // A blank URL is treated the same as a missing one.
                val streamUrl = status.streamUrl?.takeIf { it.isNotBlank() } ?: run {
                    state = PlayerUiState.Error(current.route, "Playback failed and a replacement stream was not available.")
                    return@launch
                }
                // Playback resumes where it failed, e.g. 125400 ms gives startPositionSeconds 125.
                val route = current.route.copy(startPositionSeconds = (currentPositionMs.coerceAtLeast(0) / 1000L).toInt())
                val session = current.session.copy(
                    streamUrl = streamUrl,
                    tokenExpiresAt = status.tokenExpiresAt ?: current.session.tokenExpiresAt,
                    tokenTtlSeconds = status.tokenTtlSeconds ?: current.session.tokenTtlSeconds,
                )
                state = current.copy(route = route, session = session, message = reason?.takeIf { it.isNotBlank() } ?: "Stream refreshed.")
            } catch (error: Throwable) {
                val current = state as? PlayerUiState.Ready
                if (current != null && current.route.videoId == videoId) {
                    state = PlayerUiState.Error(
                        current.route,
                        error.message.orEmpty().ifBlank { "Playback failed and stream recovery was unsuccessful." },
                    )
                }
            } finally {
                // Runs on every exit, including the early returns, so later recoveries are not
                // blocked forever.
                recoveryInFlight = false
            }
        }
    }
}
