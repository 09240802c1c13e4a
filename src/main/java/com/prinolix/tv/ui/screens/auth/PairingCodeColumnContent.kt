/*
 * Draws the body of the panel shown while a TV waits for its pairing code to be approved, from one
 * AuthUiState.Pairing snapshot. Invoking the instance emits a header carrying the state's message,
 * the challenge's user code in a frame, a rough expiry notice and two secondary buttons that hand
 * control back through onRestart and onLogin. It keeps no state of its own, so each new Pairing
 * state needs a new instance or recomposition to appear.
 */
package com.prinolix.tv.ui.screens.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.R
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodType

internal class PairingCodeColumnContent(
    private val state: AuthUiState.Pairing,
    private val onRestart: () -> Unit,
    private val onLogin: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        AuthPanelHeader(
            R.drawable.ic_auth_tv,
            "Waiting for approval",
            state.message,
        )
        Spacer(modifier = Modifier.height(18.dp))
        CodeFrame(code = state.challenge.userCode)
        Spacer(modifier = Modifier.height(14.dp))
        // Minutes come from integer division of expiresInSeconds, so 599 seconds shows as 9 and
        // anything under 60 shows as 0.
        Text(
            text = "Code expires in about ${state.challenge.expiresInSeconds / 60} minutes.",
            color = VodColors.textMuted,
            style = VodType.label,
        )
        Spacer(modifier = Modifier.height(22.dp))
        // Both buttons stay enabled the whole time, so the viewer can restart or switch to login
        // at any point during polling.
        AuthButton(
            text = "Refresh Code",
            icon = R.drawable.ic_player_replay,
            secondary = true,
            onClick = onRestart,
        )
        Spacer(modifier = Modifier.height(10.dp))
        AuthButton(
            text = "Use Username Login",
            icon = R.drawable.ic_side_user,
            secondary = true,
            onClick = onLogin,
        )
    }
}
