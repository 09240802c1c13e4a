/*
 * Wraps SettingsController.setLibraryDefaultContent as a String callback, forwarding the name
 * without checking or converting it.
 */
package com.prinolix.tv.ui.screens.settings

internal class SetLibraryDefaultContentFunction(
    private val settingsController: SettingsController,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        settingsController.setLibraryDefaultContent(name)
    }
}
