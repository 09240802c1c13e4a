/*
 * Exposes SettingsController.checkForUpdate as a no-argument callback that forwards every call
 * directly.
 */
package com.prinolix.tv.ui.screens.settings

internal class CheckForUpdateAction(
    private val settingsController: SettingsController,
) : Function0<Unit> {
    override fun invoke() {
        settingsController.checkForUpdate()
    }
}
