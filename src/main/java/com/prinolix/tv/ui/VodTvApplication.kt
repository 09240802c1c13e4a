/*
 * Builds the root composable, which creates one API client, the device metadata, a UI-preferences
 * store and an auth controller, then asks the controller to restore a saved session. It shows the
 * home shell or the auth screen depending on the controller's state. Preferences live in Compose
 * state and are written back to the store on every change. Profile switching and logout go
 * straight to the controller.
 */
package com.prinolix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.prinolix.tv.BuildConfig
import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.auth.AuthRepository
import com.prinolix.tv.auth.DeviceMetadataProvider
import com.prinolix.tv.auth.TokenStore
import com.prinolix.tv.data.TvUiPreferencesStore
import com.prinolix.tv.model.SettingsDeviceInfo
import com.prinolix.tv.ui.screens.auth.AuthController
import com.prinolix.tv.ui.screens.auth.AuthScreen
import com.prinolix.tv.ui.screens.auth.AuthUiState
import com.prinolix.tv.ui.screens.home.HomeShellScreen
import com.prinolix.tv.ui.theme.VodTheme

@Composable
fun VodTvApplication() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so this one client instance is shared by the auth repository and
    // the home shell for as long as this composable stays in composition.
    val apiClient = remember {
        VodApiClient(baseUrl = BuildConfig.VOD_API_BASE_URL)
    }
    val deviceMetadata = remember(context) { DeviceMetadataProvider.from(context) }
    val uiPreferencesStore = remember(context) { TvUiPreferencesStore(context) }
    // Keyed on the store, so a new store reloads from disk; otherwise the value changes only
    // through onUiPreferencesChange below.
    var uiPreferences by remember(uiPreferencesStore) { mutableStateOf(uiPreferencesStore.load()) }
    // Unkeyed, so the controller keeps the context and coroutine scope captured at first
    // composition.
    val authController = remember {
        AuthController(
            repository = AuthRepository(
                apiClient = apiClient,
                tokenStore = TokenStore(context),
                deviceMetadata = deviceMetadata,
            ),
            scope = scope,
        )
    }

    // Keyed on the controller, so the restore runs once per controller and is not repeated on
    // recomposition.
    LaunchedEffect(authController) {
        authController.restoreSession()
    }

    VodTheme {
        // Every state except Authenticated falls through to the auth screen, which receives that
        // state unchanged.
        when (val authState = authController.state) {
            is AuthUiState.Authenticated -> {
                // A null access token is passed on as an empty string.
                HomeShellScreen(
                    accessToken = authState.session.accessToken.orEmpty(),
                    apiClient = apiClient,
                    authSession = authState.session,
                    deviceInfo = SettingsDeviceInfo(
                        name = deviceMetadata.name,
                        uidLabel = safeDeviceIdLabel(deviceMetadata.uid),
                        platform = deviceMetadata.platform,
                        appVersion = deviceMetadata.appVersion,
                    ),
                    baseUrl = BuildConfig.VOD_API_BASE_URL,
                    appVersionLabel = BuildConfig.VERSION_NAME,
                    releaseVersionCode = BuildConfig.VERSION_CODE,
                    uiPreferences = uiPreferences,
                    onUiPreferencesChange = { newPreferences ->
                        uiPreferences = newPreferences
                        uiPreferencesStore.save(newPreferences)
                    },
                    onSwitchProfile = authController::switchProfile,
                    onLogout = authController::logout,
                )
            }
            else -> AuthScreen(
                state = authState,
                controller = authController,
                appVersionLabel = BuildConfig.VERSION_NAME,
                releaseVersionCode = BuildConfig.VERSION_CODE,
            )
        }
    }
}

// Shortens the device id for display, always keeping its last four characters.
private fun safeDeviceIdLabel(deviceId: String): String {
    // A 20-character id becomes its first 12 characters, three dots and its last 4, so 19
    // characters. An id of 12 or fewer becomes three dots plus its last 4, or the whole id if it
    // is shorter than 4.
    return if (deviceId.length <= 12) {
        "...${deviceId.takeLast(4)}"
    } else {
        "${deviceId.take(12)}...${deviceId.takeLast(4)}"
    }
}
