/*
 * Runs the full-screen player. PlayerScreen starts the controller's session for a route and
 * switches on its state. MediaPlayerSurface keeps one ExoPlayer per video id and drives it from
 * the Ready state. ExoPlayer getters are not Compose state, so a 500 ms poll copies the position,
 * duration and playing flag into remembered state. That polled playing flag starts and stops a
 * loop that saves progress and refreshes the status. PlayerControls only draws the polled values
 * and hands button presses back up as lambdas that act on the player. The rebuffer counters are
 * shared by the listener, the periodic saves and the forced save on pause, and they start again at
 * zero with each new player.
 */
package com.prinolix.tv.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.prinolix.tv.R
import com.prinolix.tv.model.NextEpisode
import com.prinolix.tv.model.PlaybackRoute
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.components.VodErrorState
import com.prinolix.tv.ui.components.VodLoadingState
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType
import kotlinx.coroutines.delay

/**
 * Delay between periodic saves. Because the status is refreshed on every second save, a status
 * refresh happens about every 20 s while playing.
 */
private const val SAVE_INTERVAL_MS = 10_000L
/**
 * Step for the -10s and +10s buttons. A backward seek is clamped at 0 and a forward seek is not
 * clamped here.
 */
private const val SEEK_STEP_MS = 10_000L

/**
 * Full-screen playback of [route]: starts the session on entry, then shows loading, the error
 * with retry and back, or the playing stream under its controls.
 */
@Composable
fun PlayerScreen(
    route: PlaybackRoute,
    controller: PlayerController,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set once start() has run for this route, so a state left from an earlier playback is never
    // shown (nor played) first.
    var started by remember(route) { mutableStateOf(false) }
    // Keyed on the route, so a new route starts a new session. Retry and Next call start()
    // directly and leave this key unchanged.
    LaunchedEffect(route) {
        controller.start(route)
        started = true
    }
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // Until started is set, the state reads as null and shows the loading view. This hides any
        // Ready or Error state left over from an earlier route.
        when (val state = controller.state.takeIf { started }) {
            null, is PlayerUiState.Loading -> VodLoadingState("Starting playback...", Modifier.align(Alignment.Center))
            is PlayerUiState.Error -> PlayerError(state, controller, onClose)
            is PlayerUiState.Ready -> MediaPlayerSurface(state, controller, onClose)
        }
    }
}

@Composable
private fun PlayerError(state: PlayerUiState.Error, controller: PlayerController, onClose: () -> Unit) {
    // Each new Error state moves focus to Retry, so the D-pad lands on a usable control.
    val retryFocus = remember { FocusRequester() }
    LaunchedEffect(state) { retryFocus.requestFocus() }
    Column(
        modifier = Modifier.fillMaxSize().padding(VodSpacing.pageHorizontal),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The message comes from the controller's Error state.
        VodErrorState(title = "Playback stopped", body = state.message, modifier = Modifier.widthIn(max = 480.dp))
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(VodSpacing.RailGap)) {
            // Retry restarts the same route held by the error and goes back through the
            // controller's state, not through the route key above.
            VodButton(text = "Retry", modifier = Modifier.focusRequester(retryFocus), onClick = { controller.start(state.route) })
            VodButton(text = "Back", style = VodButtonStyle.Secondary, onClick = onClose)
        }
    }
}

/**
 * Plays the session's stream in an ExoPlayer kept for the video: a replacement stream from a
 * recovery is loaded into the same player at the route's new start position. Progress is saved
 * when playback starts or resumes and every 10 s while it plays, on pause, on end (the listener)
 * and on dispose; the status is polled with every second periodic save.
 */
@Composable
private fun MediaPlayerSurface(state: PlayerUiState.Ready, controller: PlayerController, onClose: () -> Unit) {
    // Context used to build the player.
    val context = LocalContext.current
    // Keyed on the video id. A recovery that yields a new Ready state for the same video keeps
    // this player and its buffer and counters. Next episode or any other video id builds a fresh
    // player.
    val player = remember(state.route.videoId) { ExoPlayer.Builder(context).build() }
    val firstFrameRendered = remember(player) { mutableStateOf(false) }
    val rebufferStartMs = remember(player) { mutableStateOf<Long?>(null) }
    val bufferingAfterFirstFrame = remember(player) { mutableStateOf(false) }
    val rebufferCount = remember(player) { mutableStateOf(0) }
    val rebufferSeconds = remember(player) { mutableStateOf(0) }
    val pendingRebufferEvent = remember(player) { mutableStateOf(false) }
    // Polled copies of the player values that drive the controls. They are written by the loop
    // below and by the button handlers.
    var positionMs by remember(player) { mutableLongStateOf(0L) }
    var durationMs by remember(player) { mutableLongStateOf(0L) }
    var isPlaying by remember(player) { mutableStateOf(false) }

    // The listener is attached once per player. Its removal and the final save belong to the
    // returned PlayerSurfaceDisposable.
    DisposableEffect(player) {
        val listener = MediaPlayerListener(
            firstFrameRendered,
            player,
            rebufferStartMs,
            bufferingAfterFirstFrame,
            rebufferCount,
            rebufferSeconds,
            pendingRebufferEvent,
            controller,
            state,
        )
        // The listener is added before the media item is set below.
        player.addListener(listener)
        PlayerSurfaceDisposable(player, listener, controller, state, rebufferCount, rebufferSeconds, pendingRebufferEvent)
    }
    // Reruns for a new stream URL on the same player, which reloads from the route's start
    // position. For example, startPositionSeconds 90 gives a seek to 90_000 ms.
    LaunchedEffect(player, state.session.streamUrl) {
        player.setMediaItem(MediaItem.fromUri(state.session.streamUrl), state.route.startPositionSeconds * 1000L)
        player.prepare()
        player.play()
    }
    // Polls every 500 ms for as long as the player is composed.
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition
            // ExoPlayer reports an unknown duration as a negative constant. Clamping it to 0 keeps
            // the progress bar empty and the time at 0:00 until the duration is known.
            durationMs = player.duration.coerceAtLeast(0L)
            isPlaying = player.isPlaying
            delay(500)
        }
    }
    // Restarts whenever the polled isPlaying flips. It saves at once on start or resume and stops
    // when playback stops.
    LaunchedEffect(player, isPlaying) {
        // Counts saves so the status refresh runs on every other pass.
        var saves = 0
        while (isPlaying) {
            // This save is not forced, so it is skipped if the player stopped since the last poll.
            savePlaybackProgress(controller, state, player, rebufferCount, rebufferSeconds, pendingRebufferEvent)
            // The check reads the count before incrementing it. With saves at 0, 1, 2 the refresh
            // runs on the first and third passes, so the first save also refreshes the status.
            if (saves++ % 2 == 0) controller.refreshStatus(state.route.videoId)
            delay(SAVE_INTERVAL_MS)
        }
    }

    PlayerControls(
        state = state,
        positionMs = positionMs,
        durationMs = durationMs,
        isPlaying = isPlaying,
        onPlayPause = {
            if (player.isPlaying) {
                // After pause() the player no longer reports playing, so the save must be forced
                // or it would be skipped. It is stored as paused.
                player.pause()
                savePlaybackProgress(controller, state, player, rebufferCount, rebufferSeconds, pendingRebufferEvent, force = true)
            } else {
                // In the ended state play() alone does not restart playback, so the player first
                // seeks back to the start.
                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
                player.play()
            }
            isPlaying = player.isPlaying
        },
        onSeekBack = {
            player.seekTo((player.currentPosition - SEEK_STEP_MS).coerceAtLeast(0L))
            positionMs = player.currentPosition
        },
        onSeekForward = {
            player.seekTo(player.currentPosition + SEEK_STEP_MS)
            positionMs = player.currentPosition
        },
        onNextEpisode = { next ->
            controller.start(PlaybackRoute(next.id, next.title, "Season ${next.season}, Episode ${next.episode}"))
        },
        onClose = onClose,
    )
}

/**
 * Stateless controls: every value arrives as a parameter and every action is a callback.
 */
@Composable
private fun PlayerControls(
    state: PlayerUiState.Ready,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onNextEpisode: (NextEpisode) -> Unit,
    onClose: () -> Unit,
) {
    // Focus goes to Play/Pause once, when the controls first appear (key Unit).
    val playPauseFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { playPauseFocus.requestFocus() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = VodSpacing.pageHorizontal, vertical = VodSpacing.PageVertical),
    ) {
        // The title is cut to one line with an ellipsis.
        Text(state.route.title, color = VodColors.white, style = VodType.pageTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The subtitle is optional, for example the season and episode line built for the next
        // episode.
        state.route.subtitle?.let { Text(it, color = VodColors.textSecondary, style = VodType.bodyLarge, maxLines = 1) }
        // An optional warning from the Ready state is shown under the title.
        state.message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = VodColors.warning, style = VodType.body)
        }
        // Pushes the progress bar and buttons to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        // Track of the progress bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(VodColors.stroke, RoundedCornerShape(2.dp)),
        ) {
            // The fill fraction is position over duration. For example, 30_000 of 120_000 ms fills
            // 0.25. It is clamped to [0, 1] and is 0 while the duration is 0.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f)
                    .height(4.dp)
                    .background(VodColors.cyan, RoundedCornerShape(2.dp)),
            )
        }
        // Gap between the progress bar and the button row.
        Spacer(Modifier.height(VodSpacing.RowGap))
        // Row of transport buttons, time, next episode and close.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(VodSpacing.RailGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The -10s button.
            PlayerControlButton(R.drawable.ic_player_replay, "-10s", onSeekBack)
            // The icon and label follow the polled isPlaying, so they can trail the player by up
            // to one poll.
            PlayerControlButton(
                icon = if (isPlaying) R.drawable.ic_player_pause else R.drawable.ic_action_play,
                label = if (isPlaying) "Pause" else "Play",
                onClick = onPlayPause,
                modifier = Modifier.focusRequester(playPauseFocus),
            )
            // The +10s button.
            PlayerControlButton(R.drawable.ic_player_forward, "+10s", onSeekForward)
            // Shows the position and the duration in the same format.
            Text(
                text = "${formatPlaybackTime(positionMs)} / ${formatPlaybackTime(durationMs)}",
                color = VodColors.textSecondary,
                style = VodType.bodyLarge,
            )
            // Pushes the Next and Close buttons to the right edge.
            Spacer(Modifier.weight(1f))
            // The Next button appears only when the session reports a next episode. For example,
            // season 2, episode 5 reads "Next: S2 E5 <title>".
            state.session.nextEpisode?.let { next ->
                VodButton(
                    text = "Next: S${next.season} E${next.episode} ${next.title}",
                    style = VodButtonStyle.Secondary,
                    onClick = { onNextEpisode(next) },
                )
            }
            // Close simply calls onClose.
            PlayerControlButton(R.drawable.ic_player_back, "Close", onClose)
        }
    }
}

/** Icon and label control with the same focus treatment as VodButton. */
@Composable
private fun PlayerControlButton(
    icon: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focus is tracked locally to switch the background, border width and colour, and the icon and
    // text tint together.
    var focused by remember { mutableStateOf(false) }
    // One rounded shape is shared by the background and the border.
    val shape = RoundedCornerShape(VodSpacing.ControlRadius)
    // Row holding the icon and label.
    Row(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .then(
                if (focused) Modifier.background(VodColors.focusBrush(), shape) else Modifier.background(VodColors.surfaceRaised, shape),
            )
            .border(
                width = if (focused) VodSpacing.focusStroke else 1.dp,
                color = if (focused) VodColors.cyanSoft else VodColors.stroke,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label text beside the icon carries the meaning.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            colorFilter = ColorFilter.tint(if (focused) VodColors.Ink else VodColors.white),
        )
        // Gap between the icon and the label.
        Spacer(Modifier.width(6.dp))
        // The label stays on one line.
        Text(label, color = if (focused) VodColors.Ink else VodColors.white, style = VodType.button, maxLines = 1)
    }
}

/** Formats a position as m:ss, or h:mm:ss from one hour, e.g. 83750 ms gives "1:23". */
private fun formatPlaybackTime(ms: Long): String {
    // A negative input is clamped, so it prints "0:00". For example, 3_725_000 ms gives 3725 s,
    // which is 1 h 2 min 5 s, printed as "1:02:05".
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    // Whole hours.
    val hours = totalSeconds / 3600
    // Minutes left after the whole hours.
    val minutes = totalSeconds % 3600 / 60
    // Seconds left after the whole minutes.
    val seconds = totalSeconds % 60
    // Minutes are padded to two digits only in the hour form.
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
