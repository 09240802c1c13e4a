package com.prinolix.tv.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.prinolix.tv.model.AuthenticatedSession

/**
 * Captures the session, state and callbacks so this content can be re-invoked with only a Composer
 * and a change mask.
 */
class SettingsScreenLambda13(
    private val session: AuthenticatedSession,
    private val state: SettingsUiState,
    private val function2: (Float) -> Unit,
    private val bindUpdateLongPressClickAction: (Long) -> Unit,
    private val function5: () -> Unit,
    private val function6: () -> Unit,
    private val function7: () -> Unit,
    private val call: FocusRequester,
    private val function10: () -> Unit,
    private val function12: () -> Unit,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The order must match settingsScreenLambda13's parameters. Several entries share a
        // function type, so swapping two would still compile but wire the wrong callback.
        settingsScreenLambda13(
            session,
            state,
            function2,
            bindUpdateLongPressClickAction,
            function5,
            function6,
            function7,
            call,
            function10,
            function12,
            changedFlags,
            composer,
            changed,
        )
    }
}
