/*
 * Wraps SettingsController.appendStartupPinDigit as a one-argument callback, forwarding each typed
 * character unchanged.
 */
package com.prinolix.tv.ui.screens.settings

internal class AppendStartupPinDigitFunction(
    private val settingsController: SettingsController,
) : Function1<Char, Unit> {
    override fun invoke(char: Char) {
        settingsController.appendStartupPinDigit(char)
    }
}
