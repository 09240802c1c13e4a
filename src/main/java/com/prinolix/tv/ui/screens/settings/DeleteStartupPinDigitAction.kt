/*
 * Adapts SettingsController.deleteStartupPinDigit into a zero-argument callback, and each call
 * forwards straight through.
 */
package com.prinolix.tv.ui.screens.settings

internal class DeleteStartupPinDigitAction(
    private val settingsController: SettingsController,
) : Function0<Unit> {
    override fun invoke() {
        settingsController.deleteStartupPinDigit()
    }
}
