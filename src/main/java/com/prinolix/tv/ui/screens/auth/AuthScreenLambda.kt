package com.prinolix.tv.ui.screens.auth

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Restart callback that re-runs the auth button composition with its captured arguments.
 */
class AuthScreenLambda(
    private val text: String,
    private val modifier: Modifier,
    private val icon: Int?,
    private val secondary: Boolean,
    private val enabled: Boolean,
    private val loading: Boolean,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Compose calls this to recompose the skipped scope, so the arguments must be passed in the
     * same order authScreenContent declares them, with the caller's changed and defaults masks
     * unchanged.
     */
    override fun invoke(composer: Composer, flags: Int) {
        authScreenContent(
            text,
            modifier,
            icon,
            secondary,
            enabled,
            loading,
            onClick,
            changed,
            defaults,
            composer,
            flags,
        )
    }
}
