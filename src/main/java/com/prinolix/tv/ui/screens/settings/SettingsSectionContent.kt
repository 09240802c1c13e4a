/*
 * Chooses and composes one settings panel from the section held in selectedSection, passing each
 * panel the same selectedSectionFocusRequester. The Account, Profile, App and Diagnostics panels
 * read controller.state and get small wrapper objects built around the controller, so their edits
 * are routed through it. The Display panel never touches the controller: its edits become copies
 * of TvUiPreferences handed to onUiPreferencesChanged, so the caller owns and stores those
 * preferences.
 */
package com.prinolix.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.DetailLayoutMode
import com.prinolix.tv.model.MetadataDensity
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.model.NavigationRailMode
import com.prinolix.tv.model.SettingsDeviceInfo
import com.prinolix.tv.model.TvUiPreferences

// Renders the panel that belongs to the currently selected settings section.
@Composable
internal fun LazyItemScope.SettingsSectionContent(
    session: AuthenticatedSession,
    controller: SettingsController,
    selectedSectionFocusRequester: FocusRequester,
    onSwitchProfile: () -> Unit,
    onLogout: () -> Unit,
    uiPreferences: TvUiPreferences,
    onUiPreferencesChanged: (TvUiPreferences) -> Unit,
    apiBaseUrl: String,
    versionName: String,
    versionCode: Int,
    deviceInfo: SettingsDeviceInfo,
    selectedSection: MutableState<SettingsSection>,
) {
    // Reading selectedSection.value during composition subscribes to it, so assigning a new
    // section recomposes this function and swaps the panel shown.
    when (selectedSection.value) {
        // Startup profile choice, PIN digit entry and deletion, and trust confirm or clear all go
        // through controller wrappers, while profile switching and logout go to the caller's
        // callbacks.
        SettingsSection.Account ->
            AccountPanel(
                session,
                controller.state,
                SetStartupProfileFunction(controller),
                AppendStartupPinDigitFunction(controller),
                DeleteStartupPinDigitAction(controller),
                ConfirmStartupTrustAction(controller),
                ClearStartupTrustAction(controller),
                selectedSectionFocusRequester,
                onSwitchProfile,
                onLogout,
            )

        // All five library defaults (grid size, view, content, sort, sidebar mode) are written
        // through controller wrappers and shown back from controller.state.
        SettingsSection.Profile ->
            ProfileDefaultsPanel(
                controller.state,
                SetLibraryGridSizeFunction(controller),
                SetLibraryDefaultViewFunction(controller),
                SetLibraryDefaultContentFunction(controller),
                SetLibraryDefaultSortFunction(controller),
                SetLibrarySidebarModeFunction(controller),
                selectedSectionFocusRequester,
            )

        // Each lambda maps the raw value with its enum's fromValue and sends a copy of this
        // composition's uiPreferences with only that field replaced. The caller must pass the
        // saved result back in, or a second change would copy the older preferences and drop the
        // first.
        SettingsSection.Display ->
            DisplayPreferencesPanel(
                uiPreferences,
                { value ->
                    onUiPreferencesChanged(
                        uiPreferences.copy(navigationRailMode = NavigationRailMode.fromValue(value)),
                    )
                },
                { value ->
                    onUiPreferencesChanged(
                        uiPreferences.copy(detailLayout = DetailLayoutMode.fromValue(value)),
                    )
                },
                { value ->
                    onUiPreferencesChanged(
                        uiPreferences.copy(metadataDensity = MetadataDensity.fromValue(value)),
                    )
                },
                { value ->
                    onUiPreferencesChanged(
                        uiPreferences.copy(motionIntensity = MotionIntensity.fromValue(value)),
                    )
                },
                selectedSectionFocusRequester,
            )

        // apiBaseUrl is passed next to SetChannelFunction. The panel shows the URL handed in by the
        // caller read-only, and only the update channel goes through the controller.
        SettingsSection.App ->
            AppPanel(
                controller.state,
                apiBaseUrl,
                versionName,
                versionCode,
                SetChannelFunction(controller),
                CheckForUpdateAction(controller),
                selectedSectionFocusRequester,
            )

        // session and deviceInfo reach the panel unchanged, and diagnostics run only through the
        // controller.
        SettingsSection.Diagnostics ->
            DiagnosticsPanel(
                controller.state,
                session,
                deviceInfo,
                RunDiagnosticsAction(controller),
                selectedSectionFocusRequester,
            )
    }
}
