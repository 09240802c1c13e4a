/*
 * Renders a single button inside a LazyItemScope. Clicking it passes null to the profile callback.
 * It takes the Secondary style only while no profile is selected and Ghost otherwise. Its modifier
 * is built by returnToSettingsSectionOnLeft with the supplied focus requester.
 */
package com.prinolix.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.prinolix.tv.model.ViewerProfile
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle

// "Ask Every Time" entry of the startup profile list; clears the selected profile.
@Composable
internal fun LazyItemScope.StartupProfileItemContent(
    returnFocusRequester: FocusRequester,
    selected: ViewerProfile?,
    onProfileSelected: (ViewerProfile?) -> Unit,
) {
    val modifier = Modifier.returnToSettingsSectionOnLeft(returnFocusRequester)
    val style = if (selected == null) VodButtonStyle.Secondary else VodButtonStyle.Ghost
    // Keying remember on onProfileSelected keeps the same click lambda across recompositions, and
    // a new lambda is built only when a different callback is passed in.
    val onClick = remember(onProfileSelected) { { onProfileSelected(null) } }
    VodButton("Ask Every Time", modifier, style = style, onClick = onClick)
}
