/*
 * Wraps SettingsController.setLibraryGridSize as a String callback, forwarding the name without
 * any checking.
 */
package com.prinolix.tv.ui.screens.settings

internal class SetLibraryGridSizeFunction(
    private val settingsController: SettingsController,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        settingsController.setLibraryGridSize(name)
    }
}
