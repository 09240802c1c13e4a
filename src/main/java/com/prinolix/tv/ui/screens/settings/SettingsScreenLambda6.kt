package com.prinolix.tv.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.SettingsDeviceInfo
import com.prinolix.tv.model.TvUiPreferences

/**
 * Captures fourteen values so settingsScreenLambda6 can be invoked again with only a Composer and
 * a change mask. updateActionLabel is nullable and is passed on as it is.
 */
class SettingsScreenLambda6(
    private val session: AuthenticatedSession,
    private val info: SettingsDeviceInfo,
    private val updateState: String,
    private val updateActionLabel: String?,
    private val durationMs: Int,
    private val tickerHandler: SettingsController,
    private val showBannerEffect: TvUiPreferences,
    private val resetDiagnosticsLog: Function1<UpdateFlowAction, Unit>,
    private val diagnosticLog: () -> Unit,
    private val deviceIdEntry: () -> Unit,
    private val mappedUpdateChannel: Modifier,
    private val mappedUpdateChannelActionLabel: Int,
    private val changedFlags1: Int,
    private val updateActionState: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The argument order must match settingsScreenLambda6 exactly. Three trailing Ints and two
        // () -> Unit callbacks share a type, so a swap would compile silently. The runtime changed
        // value always comes last.
        settingsScreenLambda6(
            session,
            info,
            updateState,
            updateActionLabel,
            durationMs,
            tickerHandler,
            showBannerEffect,
            resetDiagnosticsLog,
            diagnosticLog,
            deviceIdEntry,
            mappedUpdateChannel,
            mappedUpdateChannelActionLabel,
            changedFlags1,
            updateActionState,
            composer,
            changed,
        )
    }
}
