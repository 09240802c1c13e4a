/*
 * Draws the opening pairing panel for the SignedOut state, with a fixed header, the pairing steps,
 * an optional inline message and two action buttons. The primary button calls onPair and the
 * secondary one calls onLogin. The state's loading flag drives both buttons at once.
 */
package com.prinolix.tv.ui.screens.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinolix.tv.R

internal class PairingStartColumnContent(
    private val state: AuthUiState.SignedOut,
    private val onPair: () -> Unit,
    private val onLogin: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        AuthPanelHeader(
            R.drawable.ic_auth_tv,
            "Pairing",
            "Approve this TV from the web app and keep the remote flow simple.",
        )
        Spacer(modifier = Modifier.height(18.dp))
        PairingSteps()
        // The message and its spacer are added only when a message is set, so a null message
        // leaves no gap above the buttons.
        if (state.message != null) {
            Spacer(modifier = Modifier.height(14.dp))
            InlineMessage(state.message)
        }
        Spacer(modifier = Modifier.height(22.dp))
        // While loading, this button shows a busy label and both buttons are disabled, so onPair
        // and onLogin cannot fire again until the state clears loading.
        AuthButton(
            text = if (state.loading) "Requesting Code..." else "Pair This TV",
            icon = R.drawable.ic_auth_tv,
            loading = state.loading,
            enabled = !state.loading,
            onClick = onPair,
        )
        Spacer(modifier = Modifier.height(10.dp))
        AuthButton(
            text = "Use Username Login",
            icon = R.drawable.ic_side_user,
            secondary = true,
            enabled = !state.loading,
            onClick = onLogin,
        )
    }
}
