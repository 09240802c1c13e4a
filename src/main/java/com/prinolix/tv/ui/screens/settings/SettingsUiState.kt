/*
 * Holds one immutable snapshot of the settings screen: update channel, optional update,
 * diagnostics and profile results, startup and trusted profile choices, a PIN, busy flags and a
 * status message.
 */
package com.prinolix.tv.ui.screens.settings

import com.prinolix.tv.model.AppUpdateInfo
import com.prinolix.tv.model.DiagnosticsSnapshot
import com.prinolix.tv.model.ProfileLibrarySettings

/**
 * Defaults give the starting state: the "stable" channel, nothing loaded, no busy flags and no
 * status.
 */
data class SettingsUiState(
    val channel: String = "stable",
    val updateInfo: AppUpdateInfo? = null,
    val diagnostics: DiagnosticsSnapshot? = null,
    val profileSettings: ProfileLibrarySettings? = null,
    val startupProfileId: Int? = null,
    val trustedProfileId: Int? = null,
    val trustedUntil: String? = null,
    val startupPin: String = "",
    val isCheckingUpdate: Boolean = false,
    val isRunningDiagnostics: Boolean = false,
    val isSavingSettings: Boolean = false,
    val isSaving: Boolean = false,
    val status: String? = null,
)
