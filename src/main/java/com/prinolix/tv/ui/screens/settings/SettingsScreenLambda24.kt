package com.prinolix.tv.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.SettingsDeviceInfo

/**
 * Captures the state, session, device info and focus target so this content can be re-invoked with
 * a Composer and a change mask.
 */
class SettingsScreenLambda24(
    private val state: SettingsUiState,
    private val session: AuthenticatedSession,
    private val info: SettingsDeviceInfo,
    private val function: () -> Unit,
    private val collectEntitlementUiEvents: FocusRequester,
    private val createRemoteFocusHandler: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Both Int values are forwarded unchanged; the captured one comes before the composer and
        // the runtime one after it.
        settingsScreenLambda24(
            state, session, info, function, collectEntitlementUiEvents, createRemoteFocusHandler, composer, changed,
        )
    }
}
