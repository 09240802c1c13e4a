package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.Composer
import com.prinolix.tv.model.PlaybackRoute
import com.prinolix.tv.model.PlaybackSession

/**
 * Carries a full snapshot of the controls overlay inputs; position, duration and speed are copied
 * values, so a replay shows what was captured, not live player state.
 */
internal class PlayerScreenLambda8(
    private val route: PlaybackRoute,
    private val session: PlaybackSession?,
    private val showControls: Boolean,
    private val positionMs: Long,
    private val durationMs: Long,
    private val speed: Float,
    private val subtitle: String,
    private val onPlayPause: () -> Unit,
    private val onSeekBack: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onSettings: () -> Unit,
    private val onClose: () -> Unit,
    private val overlay: (Composer, Int) -> Unit,
    private val changed: Int,
    private val defaults: Int
) : (Composer?, Int) -> Unit {
  /**
   * The captured changed and defaults flags are passed through alongside the composer's own flags
   * p1 and p2.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    screenLambda8(
        route,
        session,
        showControls,
        positionMs,
        durationMs,
        speed,
        subtitle,
        onPlayPause,
        onSeekBack,
        onSeekForward,
        onSettings,
        onClose,
        overlay,
        changed,
        defaults,
        p1,
        p2,
    )
  }
}
