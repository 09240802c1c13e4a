/*
 * Wraps SettingsController.setChannel as a String callback, passing the channel through unchanged.
 */
package com.prinolix.tv.ui.screens.settings

internal class SetChannelFunction(
    private val settingsController: SettingsController,
) : Function1<String, Unit> {
    override fun invoke(channel: String) {
        settingsController.setChannel(channel)
    }
}
