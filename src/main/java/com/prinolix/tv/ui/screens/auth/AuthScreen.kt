package com.prinolix.tv.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.R
import com.prinolix.tv.model.ProfileSummary
import com.prinolix.tv.model.ViewerProfile
import com.prinolix.tv.ui.components.ProfileCard
import com.prinolix.tv.ui.components.VodLoadingState
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/**
 * Every auth state but Authenticated: restoring, pairing, username login and profile choice, with
 * the app version as the footer.
 */
@Composable
internal fun AuthScreen(
    state: AuthUiState,
    controller: AuthController,
    appVersionLabel: String,
    releaseVersionCode: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = VodSpacing.pageHorizontal, vertical = VodSpacing.PageVertical),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when (state) {
                AuthUiState.Restoring, is AuthUiState.Authenticated -> VodLoadingState("Restoring your session...")
                is AuthUiState.SignedOut -> AuthPanel {
                    PairingStartColumnContent(state, controller::beginPairing, controller::showLogin)(this)
                }
                is AuthUiState.Pairing -> AuthPanel {
                    PairingCodeColumnContent(state, controller::beginPairing, controller::showLogin)(this)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Open ${state.challenge.verificationUri} and enter the code.",
                        color = VodColors.textSecondary,
                        style = VodType.body,
                    )
                }
                is AuthUiState.Login -> AuthPanel { LoginPanel(state, controller) }
                is AuthUiState.ProfileSelection -> ProfileSelectionPanel(state, controller)
            }
        }
        Text(
            text = "Version $appVersionLabel ($releaseVersionCode)",
            color = VodColors.TextFaint,
            style = VodType.label,
        )
    }
}

@Composable
private fun AuthPanel(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .width(420.dp)
            .background(VodColors.surface, RoundedCornerShape(VodSpacing.cardRadius))
            .border(1.dp, VodColors.strokeSoft, RoundedCornerShape(VodSpacing.cardRadius))
            .padding(24.dp),
        content = content,
    )
}

@Composable
private fun LoginPanel(state: AuthUiState.Login, controller: AuthController) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val usernameFocus = remember { FocusRequester() }
    // The remote starts on the username field.
    LaunchedEffect(usernameFocus) { usernameFocus.requestFocus() }
    AuthPanelHeader(R.drawable.ic_side_user, "Sign In", "Use your VOD account username and password.")
    Spacer(modifier = Modifier.height(18.dp))
    AuthTextField(
        value = username,
        onValueChange = { username = it },
        placeholder = "Username",
        modifier = Modifier.focusRequester(usernameFocus),
    )
    Spacer(modifier = Modifier.height(10.dp))
    AuthTextField(value = password, onValueChange = { password = it }, placeholder = "Password", secret = true)
    state.message?.let {
        Spacer(modifier = Modifier.height(14.dp))
        InlineMessage(it)
    }
    Spacer(modifier = Modifier.height(22.dp))
    AuthButton(
        text = if (state.loading) "Signing In..." else "Sign In",
        icon = R.drawable.ic_action_play,
        loading = state.loading,
        enabled = !state.loading,
        onClick = { controller.login(username, password) },
    )
    Spacer(modifier = Modifier.height(10.dp))
    AuthButton(
        text = "Pair With a Code",
        icon = R.drawable.ic_auth_tv,
        secondary = true,
        enabled = !state.loading,
        onClick = controller::showPairingStart,
    )
}

@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .background(VodColors.surfaceRaised, RoundedCornerShape(VodSpacing.ControlRadius))
            .border(
                width = if (focused) VodSpacing.focusStroke else 1.dp,
                color = if (focused) VodColors.cyan else VodColors.stroke,
                shape = RoundedCornerShape(VodSpacing.ControlRadius),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        textStyle = VodType.bodyLarge.copy(color = VodColors.textPrimary),
        singleLine = true,
        cursorBrush = SolidColor(VodColors.cyan),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { field ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = VodColors.textMuted, style = VodType.bodyLarge)
                field()
            }
        },
    )
}

@Composable
private fun ProfileSelectionPanel(state: AuthUiState.ProfileSelection, controller: AuthController) {
    val profile = state.selectedProfile
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (profile == null || !profile.pinRequired) {
            Text("Who's watching?", color = VodColors.white, style = VodType.pageTitle)
            Spacer(modifier = Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                state.session.profiles.forEach { viewer ->
                    ProfileCard(profile = viewer.toSummary(), onClick = { controller.chooseProfile(viewer) })
                }
            }
        } else {
            AuthPanel {
                AuthPanelHeader(
                    R.drawable.ic_side_user,
                    profile.name,
                    if (state.pinMode == ProfilePinMode.CurrentProfileSwitch) {
                        "Confirm this profile's PIN to switch."
                    } else {
                        "Enter the 4-digit PIN for this profile."
                    },
                )
                Spacer(modifier = Modifier.height(14.dp))
                CodeFrame(code = "\u2022".repeat(state.pin.length).padEnd(4, '-'))
                Spacer(modifier = Modifier.height(14.dp))
                for (row in listOf("123", "456", "789", "0")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { digit ->
                            AuthButton(
                                text = digit.toString(),
                                modifier = Modifier.width(64.dp),
                                secondary = true,
                                onClick = { controller.appendPinDigit(digit) },
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AuthButton(text = "Delete", secondary = true, onClick = controller::deletePinDigit)
                    AuthButton(
                        text = if (state.loading) "Checking..." else "Unlock",
                        loading = state.loading,
                        enabled = !state.loading,
                        onClick = controller::submitPin,
                    )
                    AuthButton(text = "Back", secondary = true, onClick = controller::backToProfiles)
                }
            }
        }
        state.message?.let {
            Spacer(modifier = Modifier.height(14.dp))
            InlineMessage(it)
        }
        if (state.loading && profile?.pinRequired != true) {
            Spacer(modifier = Modifier.height(14.dp))
            VodLoadingState("Opening profile...")
        }
    }
}

private fun ViewerProfile.toSummary() = ProfileSummary(
    id = id.toString(),
    name = name,
    initials = initials,
    accentColors = if (pinRequired) listOf(VodColors.Purple, VodColors.Magenta) else listOf(VodColors.Blue, VodColors.cyan),
)

/** Icon, title and body at the top of an auth panel. */
@Composable
internal fun AuthPanelHeader(icon: Int, title: String, body: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            colorFilter = ColorFilter.tint(VodColors.cyan),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(title, color = VodColors.white, style = VodType.pageTitle)
    }
    Spacer(modifier = Modifier.height(8.dp))
    Text(body, color = VodColors.textSecondary, style = VodType.body)
}

/** The device or PIN code in large spaced letters inside a framed box. */
@Composable
internal fun CodeFrame(code: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(VodColors.BackgroundDeep, RoundedCornerShape(VodSpacing.cardRadius))
            .border(1.dp, VodColors.cyan.copy(alpha = 0.6f), RoundedCornerShape(VodSpacing.cardRadius))
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(code, color = VodColors.cyanSoft, style = VodType.HeroTitle)
    }
}

/** The three pairing steps shown before a code is requested. */
@Composable
internal fun PairingSteps() {
    listOf(
        "1. Choose Pair This TV to get a code.",
        "2. Open the pairing page on your phone or computer.",
        "3. Enter the code and sign in to approve this TV.",
    ).forEach { step ->
        Text(step, color = VodColors.textSecondary, style = VodType.bodyLarge)
        Spacer(modifier = Modifier.height(4.dp))
    }
}

/** A warning-coloured message line, used for errors from the controller. */
@Composable
internal fun InlineMessage(message: String) {
    Text(message, color = VodColors.warning, style = VodType.bodyLarge)
}

/**
 * The auth panels' button: an optional tinted icon before the text, the secondary look for
 * alternatives, and a dimmed look while disabled or loading.
 */
@Composable
internal fun AuthButton(
    text: String,
    icon: Int? = null,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(VodSpacing.ControlRadius)
    val background = when {
        focused -> Modifier.background(VodColors.focusBrush(), shape)
        secondary -> Modifier.background(VodColors.surfaceRaised, shape)
        else -> Modifier.background(VodColors.primaryActionBrush(), shape)
    }
    Row(
        modifier = modifier
            .heightIn(min = 38.dp)
            .onFocusChanged { focused = it.isFocused }
            .then(background)
            .border(1.dp, if (focused) VodColors.cyanSoft else VodColors.stroke, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        val contentColor = when {
            focused -> VodColors.Ink
            enabled && !loading -> VodColors.white
            else -> VodColors.textMuted
        }
        if (icon != null) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(contentColor),
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text, color = contentColor, style = VodType.button, maxLines = 1)
    }
}
