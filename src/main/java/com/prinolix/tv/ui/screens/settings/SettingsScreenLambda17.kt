package com.prinolix.tv.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Captures the arguments for settingsScreenLambda17 so it can be invoked again with a Composer and
 * a change mask.
 */
class SettingsScreenLambda17(
    private val state: SettingsUiState,
    private val title: String,
    private val subtitle: String,
    private val options: Int,
    private val onSet: ((String) -> Unit),
    private val onRequest: (() -> Unit)?,
    private val currentValue: FocusRequester,
    private val focusRequester: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Passes every field through unchanged. onRequest may be null, and this class never checks
        // it.
        settingsScreenLambda17(
            state,
            title,
            subtitle,
            options,
            onSet,
            onRequest,
            currentValue,
            focusRequester,
            composer,
            changed,
        )
    }
}
