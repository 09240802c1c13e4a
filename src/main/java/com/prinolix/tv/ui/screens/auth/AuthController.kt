/*
 * Runs the TV sign-in flow as a state machine over AuthUiState, covering stored-session restore,
 * device-code pairing, username/password login, profile choice with PIN entry, profile switching
 * and logout. Each public method first sets `state` right away. Where the repository is needed, it
 * then launches a coroutine on the given scope and writes the outcome back into `state`, which
 * Compose observes. Every signed-in session passes through `nextState` to pick either profile
 * selection or the authenticated screen. Only one pairing poll job exists at a time, and most
 * entry points cancel it before they change screens. Failures become user text through
 * `userMessage`, with certificate-trust failures getting a fixed hint.
 */
package com.prinolix.tv.ui.screens.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prinolix.tv.api.VodApiException
import com.prinolix.tv.auth.AuthRepository
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.DeviceTokenResult
import com.prinolix.tv.model.ViewerProfile
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AuthController(
    private val repository: AuthRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Backed by Compose snapshot state so screens recompose on each change; only this class can
     * assign it, and it starts as Restoring until `restoreSession` settles it.
     */
    var state: AuthUiState by mutableStateOf(AuthUiState.Restoring)
        private set

    /**
     * Holds the device-token polling loop so that leaving pairing can cancel it; otherwise a late
     * Approved or Rejected result would overwrite the screen the user moved to.
     */
    private var pollingJob: Job? = null

    fun restoreSession() {
        pollingJob?.cancel()
        state = AuthUiState.Restoring
        scope.launch {
            // A null session means nothing stored and gives a plain SignedOut with no message,
            // while a thrown error gives SignedOut carrying its message.
            runCatching { repository.restoreSession() }
                .onSuccess { session ->
                    state = session?.nextState() ?: AuthUiState.SignedOut()
                }
                .onFailure { error ->
                    state = AuthUiState.SignedOut(error.userMessage())
                }
        }
    }

    fun beginPairing() {
        pollingJob?.cancel()
        state = AuthUiState.SignedOut(loading = true)
        scope.launch {
            runCatching { repository.requestDeviceCode() }
                .onSuccess { challenge ->
                    state = AuthUiState.Pairing(challenge = challenge, message = "Waiting for approval...")
                    // Polling starts only after the Pairing state is set, so the first Pending
                    // result finds a Pairing state to copy instead of ending the loop.
                    startPolling(challenge.deviceCode, challenge.intervalSeconds)
                }
                .onFailure { error ->
                    state = AuthUiState.SignedOut(error.userMessage())
                }
        }
    }

    fun showLogin() {
        pollingJob?.cancel()
        state = AuthUiState.Login()
    }

    fun showPairingStart() {
        pollingJob?.cancel()
        state = AuthUiState.SignedOut()
    }

    fun login(username: String, password: String) {
        // The blank check comes before trimming, so "  " is rejected here; only the username is
        // trimmed when sent, and the password goes through unchanged.
        if (username.isBlank() || password.isBlank()) {
            state = AuthUiState.Login(message = "Enter a username and password.")
            return
        }

        state = AuthUiState.Login(loading = true)
        scope.launch {
            runCatching { repository.login(username.trim(), password) }
                .onSuccess { session ->
                    state = session.nextState()
                }
                .onFailure { error ->
                    state = AuthUiState.Login(message = error.userMessage())
                }
        }
    }

    fun chooseProfile(profile: ViewerProfile) {
        val current = state as? AuthUiState.ProfileSelection ?: return
        // While the current profile's PIN is being checked for a switch, picks of other profiles
        // are ignored.
        if (current.pinMode == ProfilePinMode.CurrentProfileSwitch) return
        // Both branches target the picked profile and clear any typed PIN; only a profile without
        // a PIN also shows loading and is submitted at once below.
        state = if (profile.pinRequired) {
            current.copy(
                selectedProfile = profile,
                pinMode = ProfilePinMode.TargetProfile,
                pin = "",
                message = null,
            )
        } else {
            current.copy(
                selectedProfile = profile,
                pinMode = ProfilePinMode.TargetProfile,
                pin = "",
                message = null,
                loading = true,
            )
        }

        if (!profile.pinRequired) {
            submitProfile(profile, pin = null)
        }
    }

    fun appendPinDigit(digit: Char) {
        val current = state as? AuthUiState.ProfileSelection ?: return
        // Digits are accepted only once a profile is selected and stop at MAX_PIN_LENGTH, so a
        // fifth press does nothing; the character itself is not checked.
        if (current.selectedProfile == null || current.pin.length >= MAX_PIN_LENGTH) return
        state = current.copy(pin = current.pin + digit, message = null)
    }

    fun deletePinDigit() {
        val current = state as? AuthUiState.ProfileSelection ?: return
        state = current.copy(pin = current.pin.dropLast(1), message = null)
    }

    fun backToProfiles() {
        val current = state as? AuthUiState.ProfileSelection ?: return
        // In switch mode, backing out returns to the unchanged authenticated session; otherwise it
        // only clears the selected profile and PIN, so the profile list shows again.
        state = if (current.pinMode == ProfilePinMode.CurrentProfileSwitch) {
            AuthUiState.Authenticated(current.session)
        } else {
            current.copy(
                selectedProfile = null,
                pin = "",
                message = null,
                loading = false,
            )
        }
    }

    fun submitPin() {
        val current = state as? AuthUiState.ProfileSelection ?: return
        val profile = current.selectedProfile ?: return
        // Exactly MAX_PIN_LENGTH characters are required, so a PIN of "12" keeps its digits and
        // only shows the prompt.
        if (current.pin.length != MAX_PIN_LENGTH) {
            state = current.copy(message = "Enter the 4-digit PIN.")
            return
        }

        state = current.copy(message = null, loading = true)
        if (current.pinMode == ProfilePinMode.CurrentProfileSwitch) {
            submitCurrentProfilePinForSwitch(current.pin)
        } else {
            submitProfile(profile, current.pin)
        }
    }

    fun logout() {
        pollingJob?.cancel()
        state = AuthUiState.SignedOut(loading = true)
        scope.launch {
            // The SignedOut screen without loading is set only after `repository.logout()`
            // returns.
            repository.logout()
            state = AuthUiState.SignedOut()
        }
    }

    fun switchProfile() {
        val current = state as? AuthUiState.Authenticated ?: return
        pollingJob?.cancel()
        val activeProfile = current.session.activeProfile
        // A PIN-protected active profile must re-enter its own PIN first, so the selection opens
        // in CurrentProfileSwitch mode with that profile preselected.
        if (activeProfile?.pinRequired == true) {
            state = AuthUiState.ProfileSelection(
                session = current.session,
                selectedProfile = activeProfile,
                pinMode = ProfilePinMode.CurrentProfileSwitch,
                pin = "",
                message = "Enter the current profile PIN to switch profiles.",
            )
            return
        }

        state = AuthUiState.Restoring
        scope.launch {
            runCatching { repository.clearProfileSelection() }
                .onSuccess { session ->
                    state = AuthUiState.ProfileSelection(session = session)
                }
                .onFailure {
                    // If clearing the selection fails, the previous session is restored with no
                    // message shown.
                    state = AuthUiState.Authenticated(current.session)
                }
        }
    }

    private fun submitProfile(profile: ViewerProfile, pin: String?) {
        scope.launch {
            // The state is read when the coroutine starts, which holds the loading flag set by the
            // caller, so a failure puts back that same selection with loading off and the error
            // text.
            val current = state as? AuthUiState.ProfileSelection
            runCatching { repository.selectProfile(profile.id, pin) }
                .onSuccess { session ->
                    state = session.nextState()
                }
                .onFailure { error ->
                    state = if (current != null) {
                        current.copy(loading = false, message = error.userMessage())
                    } else {
                        AuthUiState.SignedOut(error.userMessage())
                    }
                }
        }
    }

    private fun submitCurrentProfilePinForSwitch(currentPin: String) {
        scope.launch {
            val current = state as? AuthUiState.ProfileSelection
            // The current profile's PIN goes along with the clear request; on success a fresh
            // ProfileSelection with default fields is shown for the returned session.
            runCatching { repository.clearProfileSelection(currentPin) }
                .onSuccess { session ->
                    state = AuthUiState.ProfileSelection(
                        session = session,
                    )
                }
                .onFailure { error ->
                    state = if (current != null) {
                        current.copy(loading = false, message = error.userMessage())
                    } else {
                        AuthUiState.SignedOut(error.userMessage())
                    }
                }
        }
    }

    private fun startPolling(deviceCode: String, intervalSeconds: Int) {
        pollingJob?.cancel()
        pollingJob = scope.launch {
            while (true) {
                // The wait comes before each request, so the first poll happens one interval after
                // pairing starts; for example, an interval of 5 gives 5000 ms between polls.
                delay(intervalSeconds * 1000L)
                runCatching { repository.pollDeviceToken(deviceCode) }
                    .onSuccess { result ->
                        when (result) {
                            is DeviceTokenResult.Approved -> {
                                state = result.session.nextState()
                                // Leaving the launch block ends the loop and so ends the polling
                                // job.
                                return@launch
                            }
                            is DeviceTokenResult.Rejected -> {
                                state = AuthUiState.SignedOut(result.message)
                                return@launch
                            }
                            DeviceTokenResult.Pending -> {
                                // If the user has left the Pairing screen, the next Pending result
                                // ends polling instead of updating state.
                                val current = state as? AuthUiState.Pairing ?: return@launch
                                state = current.copy(message = "Still waiting for approval...")
                            }
                        }
                    }
                    .onFailure { error ->
                        val current = state as? AuthUiState.Pairing ?: return@launch
                        // Request errors do not stop polling; the error is shown on the Pairing
                        // screen and the loop keeps going, unless the state is no longer Pairing,
                        // in which case the job ends.
                        state = current.copy(message = error.userMessage())
                    }
            }
        }
    }

    private fun AuthenticatedSession.nextState(): AuthUiState =
        if (profileSelectionRequired || (activeProfileId == null && profiles.isNotEmpty())) {
            AuthUiState.ProfileSelection(session = this)
        } else {
            AuthUiState.Authenticated(this)
        }

    private fun Throwable.userMessage(): String =
        when {
            // Checked before the VodApiException case, so any trust failure in the cause chain
            // gets the certificate hint rather than the wrapper's own message.
            isTlsTrustFailure() -> TLS_TRUST_MESSAGE
            this is VodApiException -> message
            else -> message ?: "Unable to reach the VOD server."
        }

    // Walks the cause chain looking for certificate trust errors.
    private fun Throwable.isTlsTrustFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            val message = current.message.orEmpty()
            if (current is SSLHandshakeException || current is CertPathValidatorException) {
                return true
            }
            // Text matching catches trust errors wrapped in other exception types, where the type
            // check above would not match.
            if (message.contains("Chain validation failed", ignoreCase = true) ||
                message.contains("Trust anchor for certification path not found", ignoreCase = true) ||
                message.contains("unable to find valid certification path", ignoreCase = true) ||
                message.contains("certification path", ignoreCase = true)
            ) {
                return true
            }
            val next = current.cause
            // Stops when a cause points back to the same throwable, so such a chain cannot loop
            // forever.
            current = if (next === current) null else next
        }
        return false
    }

    private companion object {
        /**
         * Both caps PIN entry and is the exact length `submitPin` demands; the prompt text in
         * `submitPin` spells out 4 separately.
         */
        const val MAX_PIN_LENGTH = 4
        const val TLS_TRUST_MESSAGE =
            "Secure connection failed. This TV does not trust the API certificate. Install the dev CA on the device or use an HTTP local API URL."
    }
}
