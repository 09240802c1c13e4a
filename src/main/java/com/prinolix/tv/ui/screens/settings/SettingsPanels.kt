/*
 * Draws the settings panels: account, with startup profile choice and PIN-based trust of this TV;
 * library defaults for the active profile; display preferences kept on the TV; app version and
 * updates; and diagnostics with device details. Each panel is stateless. It reads SettingsUiState,
 * the session or the preferences, and reports every choice through a callback, so the caller owns
 * all saving and status text. Every panel sits in SettingsPanelFrame and builds its option rows
 * with SettingsChoiceRow. Each receives the focus requester of the section list on the left. The
 * first control of every row attaches it through returnToSettingsSectionOnLeft, which lets D-pad
 * Left leave the panel from any row.
 */
package com.prinolix.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.DetailLayoutMode
import com.prinolix.tv.model.MetadataDensity
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.model.NavigationRailMode
import com.prinolix.tv.model.SettingsDeviceInfo
import com.prinolix.tv.model.TvUiPreferences
import com.prinolix.tv.model.ViewerProfile
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/**
 * Sends D-pad Left to the selected section in the settings list. Only the first control of a row
 * takes it, so Left still moves between the controls of that row.
 */
internal fun Modifier.returnToSettingsSectionOnLeft(focusRequester: FocusRequester): Modifier =
    onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            // The key event is consumed after focus moves. Without that, the default focus search
            // would also act on the same Left press.
            focusRequester.requestFocus()
            true
        } else {
            // Key-ups and other keys pass through to normal handling.
            false
        }
    }

/**
 * Account details, startup profile choice, PIN entry, trusted profile and sign-out.
 */
@Composable
internal fun AccountPanel(
    session: AuthenticatedSession,
    state: SettingsUiState,
    onStartupProfileSelected: (ViewerProfile?) -> Unit,
    onStartupPinDigit: (Char) -> Unit,
    onDeleteStartupPinDigit: () -> Unit,
    onConfirmStartupTrust: () -> Unit,
    onClearStartupTrust: () -> Unit,
    focusRequester: FocusRequester,
    onSwitchProfile: () -> Unit,
    onLogout: () -> Unit,
) {
    // This is null when no startup profile is set or its id is not among the session's profiles.
    // In that case the PIN keypad stays hidden.
    val startupProfile = session.profiles.firstOrNull { it.id == state.startupProfileId }
    // The account details use "Unknown" or "None" when the session lacks a user or an active
    // profile.
    SettingsPanelFrame(title = "Account") {
        SettingsValueLine(label = "User", value = session.user?.username ?: "Unknown")
        SettingsValueLine(label = "Role", value = session.user?.role ?: "None")
        SettingsValueLine(label = "Active profile", value = session.activeProfile?.name ?: "None")

        // Startup profile chooser.
        SettingsGroupTitle(title = "Startup Profile")
        // The row of startup profile choices.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first item gets the return focus requester. The profile buttons after it
            // therefore do not need the Left modifier.
            item {
                StartupProfileItemContent(
                    returnFocusRequester = focusRequester,
                    selected = startupProfile,
                    onProfileSelected = onStartupProfileSelected,
                )
            }
            // Keys are profile ids. LazyRow rejects duplicate keys, so the ids must be unique
            // within the list.
            items(session.profiles, key = { profile -> profile.id }) { profile ->
                VodButton(
                    text = profile.name,
                    style = if (profile.id == state.startupProfileId) VodButtonStyle.Secondary else VodButtonStyle.Ghost,
                    onClick = { onStartupProfileSelected(profile) },
                )
            }
        }

        // A PIN profile chosen for startup is only pending until its PIN is confirmed; once the
        // server trusts this TV for it, the trusted id matches and the keypad goes away.
        if (startupProfile?.pinRequired == true && state.trustedProfileId != startupProfile.id) {
            // The PIN shows four slots, a dot per digit entered and a dash per digit left. For
            // example, two digits show "••--".
            Text(
                text = "PIN for ${startupProfile.name}: " +
                    "•".repeat(state.startupPin.length) + "-".repeat(4 - state.startupPin.length),
                color = VodColors.textPrimary,
                style = VodType.bodyLarge,
            )
            // Digits run 1 to 9 and then 0. Only the first button returns Left to the section
            // list.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                "1234567890".forEachIndexed { index, digit ->
                    VodButton(
                        text = digit.toString(),
                        modifier = if (index == 0) Modifier.returnToSettingsSectionOnLeft(focusRequester) else Modifier,
                        style = VodButtonStyle.Ghost,
                        onClick = { onStartupPinDigit(digit) },
                    )
                }
            }
            // Row holding Delete and Trust This TV.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Delete is first in its row, so it carries the Left return.
                VodButton(
                    text = "Delete",
                    modifier = Modifier.returnToSettingsSectionOnLeft(focusRequester),
                    style = VodButtonStyle.Ghost,
                    onClick = onDeleteStartupPinDigit,
                )
                // Sends the entered PIN for confirmation through the caller.
                VodButton(
                    text = "Trust This TV",
                    onClick = onConfirmStartupTrust,
                )
            }
        }

        // Trusted profile section.
        SettingsGroupTitle(title = "Trusted Profile")
        // This section shows the trust state whether or not a startup profile is pending.
        if (state.trustedProfileId != null) {
            // If the trusted id matches no session profile, the line falls back to "Profile <id>".
            // A null expiry reads "trusted until revoked".
            val trustedName = session.profiles.firstOrNull { it.id == state.trustedProfileId }?.name
            SettingsValueLine(
                label = trustedName ?: "Profile ${state.trustedProfileId}",
                value = "trusted until ${state.trustedUntil ?: "revoked"}",
            )
            // Clear Trust is the only control in its row, so it carries the Left return.
            VodButton(
                text = "Clear Trust",
                modifier = Modifier.returnToSettingsSectionOnLeft(focusRequester),
                style = VodButtonStyle.Ghost,
                onClick = onClearStartupTrust,
            )
        } else {
            // Shown when no profile is trusted.
            Text(
                text = "No profile is trusted on this TV.",
                color = VodColors.textMuted,
                style = VodType.body,
            )
        }

        // While a save is running, this text replaces any earlier status.
        SettingsStatus(status = if (state.isSaving) "Saving startup profile..." else state.status)
        // Row holding Switch Profile and Sign Out.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // First in its row, so it carries the Left return.
            VodButton(
                text = "Switch Profile",
                modifier = Modifier.returnToSettingsSectionOnLeft(focusRequester),
                style = VodButtonStyle.Secondary,
                onClick = onSwitchProfile,
            )
            // Sign Out runs through the caller.
            VodButton(
                text = "Sign Out",
                style = VodButtonStyle.Ghost,
                onClick = onLogout,
            )
        }
    }
}

/**
 * The option lists are the values SettingsController accepts; each click saves the whole set of
 * defaults for the active profile.
 */
@Composable
internal fun ProfileDefaultsPanel(
    state: SettingsUiState,
    onLibraryGridSizeSelected: (String) -> Unit,
    onLibraryDefaultViewSelected: (String) -> Unit,
    onLibraryDefaultContentSelected: (String) -> Unit,
    onLibraryDefaultSortSelected: (String) -> Unit,
    onLibrarySidebarModeSelected: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    // Library defaults panel.
    SettingsPanelFrame(title = "Library Defaults") {
        // This is null when no profile settings are loaded. The rows are then replaced by a hint,
        // and the status line below still shows.
        val settings = state.profileSettings
        if (settings == null) {
            Text(
                text = "Choose a profile to edit its library defaults.",
                color = VodColors.textMuted,
                style = VodType.body,
            )
        } else {
            // Each row is passed the section requester, so its first option returns Left. The same
            // holds for the rows below.
            SettingsChoiceRow(
                title = "Grid size",
                options = listOf("compact", "medium", "large"),
                selected = settings.libraryGridSize,
                onSelected = onLibraryGridSizeSelected,
                focusRequester = focusRequester,
            )
            // The values shown are passed back to the callbacks in lowercase.
            SettingsChoiceRow(
                title = "Default view",
                options = listOf("recommended", "library", "categories"),
                selected = settings.libraryDefaultView,
                onSelected = onLibraryDefaultViewSelected,
                focusRequester = focusRequester,
            )
            // Default content options.
            SettingsChoiceRow(
                title = "Default content",
                options = listOf("all", "movies", "series", "episodes"),
                selected = settings.libraryDefaultContent,
                onSelected = onLibraryDefaultContentSelected,
                focusRequester = focusRequester,
            )
            // Default sort options.
            SettingsChoiceRow(
                title = "Default sort",
                options = listOf("recent", "title", "rating"),
                selected = settings.libraryDefaultSort,
                onSelected = onLibraryDefaultSortSelected,
                focusRequester = focusRequester,
            )
            // Sidebar options.
            SettingsChoiceRow(
                title = "Sidebar",
                options = listOf("libraries", "categories"),
                selected = settings.librarySidebarMode,
                onSelected = onLibrarySidebarModeSelected,
                focusRequester = focusRequester,
            )
        }
        // Library defaults use their own saving flag but share the one status line.
        SettingsStatus(status = if (state.isSavingSettings) "Saving library defaults..." else state.status)
    }
}

/**
 * These preferences stay on this TV; each click is applied and stored at once by the caller.
 */
@Composable
internal fun DisplayPreferencesPanel(
    preferences: TvUiPreferences,
    onNavigationRailModeSelected: (String) -> Unit,
    onDetailLayoutSelected: (String) -> Unit,
    onMetadataDensitySelected: (String) -> Unit,
    onMotionIntensitySelected: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    // Display panel.
    SettingsPanelFrame(title = "Display") {
        // The options come from the enum entries' value strings, so a new entry adds a button. The
        // selection is matched by that string, and the raw string is passed to the callback.
        SettingsChoiceRow(
            title = "Navigation rail",
            options = NavigationRailMode.entries.map { it.value },
            selected = preferences.navigationRailMode.value,
            onSelected = onNavigationRailModeSelected,
            focusRequester = focusRequester,
        )
        // Detail layout options, built the same way.
        SettingsChoiceRow(
            title = "Detail layout",
            options = DetailLayoutMode.entries.map { it.value },
            selected = preferences.detailLayout.value,
            onSelected = onDetailLayoutSelected,
            focusRequester = focusRequester,
        )
        // Metadata density options, built the same way.
        SettingsChoiceRow(
            title = "Metadata",
            options = MetadataDensity.entries.map { it.value },
            selected = preferences.metadataDensity.value,
            onSelected = onMetadataDensitySelected,
            focusRequester = focusRequester,
        )
        // Motion intensity options, built the same way.
        SettingsChoiceRow(
            title = "Motion",
            options = MotionIntensity.entries.map { it.value },
            selected = preferences.motionIntensity.value,
            onSelected = onMotionIntensitySelected,
            focusRequester = focusRequester,
        )
    }
}

/**
 * Version, update channel, update check and release notes.
 */
@Composable
internal fun AppPanel(
    state: SettingsUiState,
    apiBaseUrl: String,
    versionName: String,
    versionCode: Int,
    onChannelSelected: (String) -> Unit,
    onCheckForUpdate: () -> Unit,
    focusRequester: FocusRequester,
) {
    // App and updates panel.
    SettingsPanelFrame(title = "App & Updates") {
        // Shows the API base address the app uses.
        SettingsValueLine(label = "API", value = apiBaseUrl)
        // Version name with the version code in parentheses.
        SettingsValueLine(label = "Version", value = "$versionName ($versionCode)")
        // The chosen channel is reported to the caller as the raw "stable" or "beta" value.
        SettingsChoiceRow(
            title = "Update channel",
            options = listOf("stable", "beta"),
            selected = state.channel,
            onSelected = onChannelSelected,
            focusRequester = focusRequester,
        )
        // The label changes while a check runs. The button is the first control of its own row, so
        // it carries the Left return.
        VodButton(
            text = if (state.isCheckingUpdate) "Checking..." else "Check for Update",
            modifier = Modifier.returnToSettingsSectionOnLeft(focusRequester),
            onClick = onCheckForUpdate,
        )
        // The release is shown only when it is newer than this build; otherwise the status says
        // the app is up to date.
        state.updateInfo?.takeIf { it.updateAvailable }?.release?.let { release ->
            SettingsGroupTitle(title = "Release ${release.versionName} (${release.channel})")
            // A mandatory release gets an extra warning line.
            if (release.mandatory) {
                Text(
                    text = "Mandatory update",
                    color = VodColors.warning,
                    style = VodType.bodyLarge,
                )
            }
            // The summary is optional.
            release.changelogSummary?.let { summary ->
                Text(
                    text = summary,
                    color = VodColors.textSecondary,
                    style = VodType.bodyLarge,
                )
            }
            // Each changelog item is drawn as its own bullet line. An empty list draws nothing.
            release.changelogItems.forEach { item ->
                Text(
                    text = "• $item",
                    color = VodColors.textSecondary,
                    style = VodType.body,
                )
            }
        }
        // Update results and errors appear through the shared status.
        SettingsStatus(status = state.status)
    }
}

/**
 * Diagnostics results and device details.
 */
@Composable
internal fun DiagnosticsPanel(
    state: SettingsUiState,
    session: AuthenticatedSession,
    deviceInfo: SettingsDeviceInfo,
    onRunDiagnostics: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Diagnostics panel.
    SettingsPanelFrame(title = "Diagnostics") {
        // The label changes while diagnostics run.
        VodButton(
            text = if (state.isRunningDiagnostics) "Running..." else "Run Diagnostics",
            modifier = Modifier.returnToSettingsSectionOnLeft(focusRequester),
            onClick = onRunDiagnostics,
        )
        // The results block is absent until a run has produced diagnostics.
        state.diagnostics?.let { diagnostics ->
            SettingsValueLine(label = "API reachable", value = diagnostics.apiReachable.yesNo())
            // Each flag is shown as Yes or No.
            SettingsValueLine(label = "Session valid", value = diagnostics.sessionValid.yesNo())
            // Result of the update check.
            SettingsValueLine(label = "Update check", value = diagnostics.updateCheckOk.yesNo())
            // The result message is drawn in the warning colour.
            diagnostics.message?.let { message ->
                Text(
                    text = message,
                    color = VodColors.warning,
                    style = VodType.body,
                )
            }
        }
        // The controller also puts the diagnostics message in the status, so it is not repeated.
        SettingsStatus(status = state.status?.takeIf { it != state.diagnostics?.message })

        // The device details come from deviceInfo rather than from the settings state, so they
        // show before any run.
        SettingsGroupTitle(title = "Device")
        // Device name.
        SettingsValueLine(label = "Name", value = deviceInfo.name)
        // Device identifier label.
        SettingsValueLine(label = "Device ID", value = deviceInfo.uidLabel)
        // Platform name.
        SettingsValueLine(label = "Platform", value = deviceInfo.platform)
        // App version.
        SettingsValueLine(label = "App version", value = deviceInfo.appVersion)
        // Falls back to "Unknown" when the session has no user.
        SettingsValueLine(label = "Signed in as", value = session.user?.username ?: "Unknown")
    }
}

/**
 * Shared card for every panel: the title, then the content, all spaced by RowGap.
 */
@Composable
private fun SettingsPanelFrame(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Card column with background, border and padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VodColors.surfaceSoft, RoundedCornerShape(VodSpacing.cardRadius))
            .border(
                width = 1.dp,
                color = VodColors.strokeSoft,
                shape = RoundedCornerShape(VodSpacing.cardRadius),
            )
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(VodSpacing.RowGap),
    ) {
        // Panel title.
        Text(
            text = title,
            color = VodColors.white,
            style = VodType.pageTitle,
        )
        // The content runs in ColumnScope, so panels can use column modifiers such as weight or
        // alignment.
        content()
    }
}

/**
 * Heading for a group inside a panel.
 */
@Composable
private fun SettingsGroupTitle(title: String) {
    // The top padding adds to the frame's RowGap, so a group stands apart from the line above.
    Text(
        text = title,
        modifier = Modifier.padding(top = 6.dp),
        color = VodColors.white,
        style = VodType.sectionTitle,
    )
}

/**
 * A single "label: value" line.
 */
@Composable
private fun SettingsValueLine(
    label: String,
    value: String,
) {
    // Joins the label and value with a colon.
    Text(
        text = "$label: $value",
        color = VodColors.textSecondary,
        style = VodType.bodyLarge,
    )
}

/**
 * A null status draws nothing, so no empty line takes space.
 */
@Composable
private fun SettingsStatus(status: String?) {
    // The status is drawn in cyan.
    status?.let { message ->
        Text(
            text = message,
            color = VodColors.cyan,
            style = VodType.body,
        )
    }
}

/**
 * One labelled row of choices: the selected value is drawn Secondary and the others Ghost. Labels
 * are the values with a capital first letter.
 */
@Composable
private fun SettingsChoiceRow(
    title: String,
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    // Row of the title and the option buttons.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 130 dp title width lines up the first option of every row.
        Text(
            text = title,
            modifier = Modifier.width(130.dp),
            color = VodColors.textMuted,
            style = VodType.label,
        )
        // The label capitalises only the display text. For example, "compact" shows as "Compact",
        // but onSelected and the selection check use the raw value.
        options.forEachIndexed { index, option ->
            VodButton(
                text = option.replaceFirstChar { it.uppercase() },
                modifier = if (index == 0) Modifier.returnToSettingsSectionOnLeft(focusRequester) else Modifier,
                style = if (option == selected) VodButtonStyle.Secondary else VodButtonStyle.Ghost,
                onClick = { onSelected(option) },
            )
        }
    }
}

/**
 * Text for the diagnostics flags.
 */
private fun Boolean.yesNo(): String = if (this) "Yes" else "No"
