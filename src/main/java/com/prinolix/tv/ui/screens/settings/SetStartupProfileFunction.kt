/*
 * Wraps SettingsController.setStartupProfile as a callback taking a nullable ViewerProfile, and
 * null is forwarded as is rather than filtered out.
 */
package com.prinolix.tv.ui.screens.settings

import com.prinolix.tv.model.ViewerProfile

internal class SetStartupProfileFunction(
    private val settingsController: SettingsController,
) : Function1<ViewerProfile?, Unit> {
    override fun invoke(viewerProfile: ViewerProfile?) {
        settingsController.setStartupProfile(viewerProfile)
    }
}
