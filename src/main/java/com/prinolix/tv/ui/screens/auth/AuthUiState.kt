package com.prinolix.tv.ui.screens.auth

import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.DeviceCodeChallenge
import com.prinolix.tv.model.ViewerProfile

/**
 * The screen shows exactly one of these states at a time; Restoring and Authenticated have no
 * panel of their own, AuthScreen shows a loading state for both.
 */
sealed interface AuthUiState {
    data object Restoring : AuthUiState
    data class SignedOut(
        val message: String? = null,
        val loading: Boolean = false
    ) : AuthUiState
    data class Login(
        val message: String? = null,
        val loading: Boolean = false
    ) : AuthUiState
    /**
     * Polling defaults to true, so a new Pairing state starts waiting for approval right away.
     */
    data class Pairing(
        val challenge: DeviceCodeChallenge,
        val message: String,
        val polling: Boolean = true
    ) : AuthUiState
    /**
     * An empty pin means nothing has been typed yet; a null selectedProfile means no profile has
     * been chosen.
     */
    data class ProfileSelection(
        val session: AuthenticatedSession,
        val selectedProfile: ViewerProfile? = null,
        val pinMode: ProfilePinMode = ProfilePinMode.TargetProfile,
        val pin: String = "",
        val message: String? = null,
        val loading: Boolean = false
    ) : AuthUiState
    data class Authenticated(val session: AuthenticatedSession) : AuthUiState
}
