/*
 * Adapts SettingsController.runDiagnostics into a zero-argument callback, and each call forwards
 * straight through.
 */
package com.prinolix.tv.ui.screens.settings

internal class RunDiagnosticsAction(
    private val settingsController: SettingsController,
) : Function0<Unit> {
    override fun invoke() {
        settingsController.runDiagnostics()
    }
}
