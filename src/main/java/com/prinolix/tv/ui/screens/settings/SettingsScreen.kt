/*
 * Draws the settings page as two columns: a fixed-width list of section buttons on the left and,
 * on the right, a scrolling panel for the section currently chosen. The chosen section lives in a
 * remembered MutableState made here. The state object itself, not its value, goes to
 * SettingsSectionContent, so the buttons and the panel work from the same state. One
 * FocusRequester is shared the same way, and it always sits on the highlighted button. Everything
 * else, including the preference callback, passes through unchanged.
 */
package com.prinolix.tv.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.SettingsDeviceInfo
import com.prinolix.tv.model.TvUiPreferences
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

@Composable
fun SettingsScreen(
    session: AuthenticatedSession,
    controller: SettingsController,
    deviceInfo: SettingsDeviceInfo,
    apiBaseUrl: String,
    appVersionLabel: String,
    releaseVersionCode: Int,
    uiPreferences: TvUiPreferences,
    onUiPreferencesChange: (TvUiPreferences) -> Unit,
    onSwitchProfile: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the session, so a profile change or a refreshed device preference reaches the
    // controller without recreating it.
    LaunchedEffect(session) {
        // LaunchedEffect restarts only when the new key is not equal to the previous one, so
        // recomposing with the same session does not call useSession again.
        controller.useSession(session)
    }
    // Held with remember, so the page starts on Account each time this screen enters composition.
    val selectedSection = remember { mutableStateOf(SettingsSection.Account) }
    // Only the selected section's button carries this requester; the panels send D-pad Left to it.
    val selectedSectionFocusRequester = remember { FocusRequester() }

    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(start = VodSpacing.pageHorizontal, top = 42.dp, end = VodSpacing.pageHorizontal),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(
            modifier = Modifier.width(190.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Settings",
                color = VodColors.white,
                style = VodType.pageTitle,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // There is one button per enum entry, in declaration order. Clicking a button only
            // changes the selected section; focus is not moved here.
            SettingsSection.entries.forEach { section ->
                val selected = section == selectedSection.value
                VodButton(
                    text = section.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (selected) Modifier.focusRequester(selectedSectionFocusRequester) else Modifier),
                    style = if (selected) VodButtonStyle.Secondary else VodButtonStyle.Ghost,
                    onClick = { selectedSection.value = section },
                )
            }
        }

        // SettingsSectionContent is a LazyItemScope extension, so the selected panel is the one
        // item of this list and scrolls as a whole.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            item {
                // Two parameters are renamed on the way down: appVersionLabel becomes versionName,
                // and releaseVersionCode becomes versionCode.
                SettingsSectionContent(
                    session = session,
                    controller = controller,
                    selectedSectionFocusRequester = selectedSectionFocusRequester,
                    onSwitchProfile = onSwitchProfile,
                    onLogout = onLogout,
                    uiPreferences = uiPreferences,
                    onUiPreferencesChanged = onUiPreferencesChange,
                    apiBaseUrl = apiBaseUrl,
                    versionName = appVersionLabel,
                    versionCode = releaseVersionCode,
                    deviceInfo = deviceInfo,
                    selectedSection = selectedSection,
                )
            }
        }
    }
}
