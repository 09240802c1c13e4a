package com.prinolix.tv.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Captures the state, callbacks and focus target so this content can be run again later with just
 * a Composer and a change mask.
 */
class SettingsScreenLambda10(
    private val state: SettingsUiState,
    private val function0: (String) -> Unit,
    private val function2: (Int) -> Unit,
    private val function3: (PlaybackTrackPreference) -> Unit,
    private val function4: (Boolean) -> Unit,
    private val function5: (PlaybackSurfaceMode) -> Unit,
    private val determineAudioFocusTarget: FocusRequester,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Arguments pass through in constructor order; changedFlags and the caller's changed value
        // stay separate and are never merged here.
        settingsScreenLambda10(
            state,
            function0,
            function2,
            function3,
            function4,
            function5,
            determineAudioFocusTarget,
            changedFlags,
            composer,
            changed,
        )
    }
}
