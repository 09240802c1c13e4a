/*
 * Keeps the settings screen's UI state and turns user actions into state changes and background
 * repository calls. Most actions first check their input against a fixed set of allowed values.
 * The actions that save or check something write an in-progress or optimistic state at once, then
 * launch a coroutine on the supplied scope. That coroutine's success or failure handler writes the
 * final state and a status message. Every handler copies whatever state is current when it runs,
 * so edits made while a request is in flight are kept. Trusting a PIN-protected startup profile
 * takes several calls in order: select the profile, enter the digits, then confirm.
 */
package com.prinolix.tv.ui.screens.settings

import androidx.compose.runtime.mutableStateOf
import com.prinolix.tv.data.SettingsRepository
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.ProfileLibrarySettings
import com.prinolix.tv.model.ViewerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The access token and version code stay fixed for the controller's lifetime, and every launched
 * request runs in the caller's scope.
 */
class SettingsController(
    private val repository: SettingsRepository,
    private val accessToken: String,
    private val versionCode: Int,
    private val scope: CoroutineScope,
) {
    /**
     * Reading state from a composable subscribes it to this holder, so each setState triggers
     * recomposition.
     */
    private val stateHolder = mutableStateOf(SettingsUiState())
    val state: SettingsUiState
        get() = stateHolder.value

    private fun setState(next: SettingsUiState) {
        stateHolder.value = next
    }

    /**
     * Reads state again after useProfile, so any profile settings it just installed survive when
     * the device preference fields are copied in.
     */
    fun useSession(session: AuthenticatedSession) {
        useProfile(session.activeProfile)
        setState(
            state.copy(
                startupProfileId = session.devicePreference.autoLoginProfileId,
                trustedProfileId = session.devicePreference.trustedProfileId,
                trustedUntil = session.devicePreference.trustedUntil,
            ),
        )
    }

    fun useProfile(profile: ViewerProfile?) {
        if (profile == null) return
        val currentSettings = state.profileSettings
        // Keep the loaded settings when they already belong to this profile.
        if (currentSettings?.profileId == profile.id) return
        // Builds settings from the profile's own fields and clears the saving flag and status.
        // Switching from profile 3 to profile 5 replaces the settings, while a second call with
        // profile 5 returns early.
        setState(
            state.copy(
                profileSettings =
                    ProfileLibrarySettings(
                        profileId = profile.id,
                        libraryGridSize = profile.libraryGridSize,
                        libraryDefaultView = profile.libraryDefaultView,
                        libraryDefaultContent = profile.libraryDefaultContent,
                        libraryDefaultSort = profile.libraryDefaultSort,
                        librarySidebarMode = profile.librarySidebarMode,
                    ),
                isSavingSettings = false,
                status = null,
            ),
        )
    }

    /**
     * Here and in the other library setters, nothing happens when no settings are loaded or the
     * value is outside the allowed set.
     */
    fun setLibraryDefaultView(view: String) {
        val settings = state.profileSettings ?: return
        if (view !in setOf("recommended", "library", "categories")) return
        saveProfileSettings(settings.copy(libraryDefaultView = view))
    }

    fun setLibrarySidebarMode(mode: String) {
        val settings = state.profileSettings ?: return
        if (mode !in setOf("libraries", "categories")) return
        saveProfileSettings(settings.copy(librarySidebarMode = mode))
    }

    fun setLibraryDefaultContent(content: String) {
        val settings = state.profileSettings ?: return
        if (content !in setOf("all", "movies", "series", "episodes")) return
        saveProfileSettings(settings.copy(libraryDefaultContent = content))
    }

    fun setLibraryDefaultSort(sort: String) {
        val settings = state.profileSettings ?: return
        if (sort !in setOf("recent", "title", "rating")) return
        saveProfileSettings(settings.copy(libraryDefaultSort = sort))
    }

    fun setLibraryGridSize(size: String) {
        val settings = state.profileSettings ?: return
        if (size !in setOf("compact", "medium", "large")) return
        saveProfileSettings(settings.copy(libraryGridSize = size))
    }

    /**
     * A PIN profile only records the selection and resets PIN entry, and nothing is saved until
     * confirmStartupTrust. A null profile or one without a PIN is saved at once without trust, and
     * null clears auto-login.
     */
    fun setStartupProfile(profile: ViewerProfile?) {
        if (profile?.pinRequired == true) {
            setState(
                state.copy(
                    startupProfileId = profile.id,
                    startupPin = "",
                    status = "Enter ${profile.name}'s 4-digit PIN to trust startup auto-login.",
                ),
            )
            return
        }
        saveDevicePreference(profile?.id, false, null)
    }

    fun appendStartupPinDigit(digit: Char) {
        // Input stops at PIN_LENGTH, so a fifth digit is ignored.
        if (state.startupPin.length >= PIN_LENGTH) return
        setState(state.copy(startupPin = state.startupPin + digit, status = null))
    }

    fun deleteStartupPinDigit() {
        // dropLast on an empty PIN returns an empty string, so deleting with nothing entered
        // changes only the status.
        setState(state.copy(startupPin = state.startupPin.dropLast(1), status = null))
    }

    /**
     * Needs a selected startup profile and exactly PIN_LENGTH digits. For example, "123" only sets
     * a prompt, while "1234" is sent with trust requested.
     */
    fun confirmStartupTrust() {
        val profileId = state.startupProfileId ?: return
        if (state.startupPin.length != PIN_LENGTH) {
            setState(state.copy(status = "Enter the 4-digit startup profile PIN."))
            return
        }
        saveDevicePreference(profileId, true, state.startupPin)
    }

    /**
     * Keeps the current startup profile but sends trust off with no PIN.
     */
    fun clearStartupTrust() {
        saveDevicePreference(state.startupProfileId, false, null)
    }

    /**
     * Only changes local state, and checkForUpdate and runDiagnostics read this value when they
     * start.
     */
    fun setChannel(channel: String) {
        if (channel !in setOf("stable", "beta")) return
        setState(state.copy(channel = channel, status = null))
    }

    fun checkForUpdate() {
        // The channel is captured before launch, so the request uses the channel chosen at the
        // time of the call even if it changes mid-request.
        val channel = state.channel
        setState(
            state.copy(
                isCheckingUpdate = true,
                status = null,
            ),
        )
        scope.launch {
            // runCatching routes any thrown exception to onFailure, whose status falls back to
            // fixed text when the exception has no message.
            runCatching { repository.checkForUpdate(channel, versionCode) }
                .onSuccess { release ->
                    setState(
                        state.copy(
                            updateInfo = release,
                            isCheckingUpdate = false,
                            status = if (release.updateAvailable) "Update available." else "App is up to date.",
                        ),
                    )
                }
                .onFailure { error ->
                    setState(
                        state.copy(
                            isCheckingUpdate = false,
                            status = error.message ?: "Could not check for updates.",
                        ),
                    )
                }
        }
    }

    /**
     * Works like checkForUpdate but also sends the access token, and the diagnostics result's own
     * message, when present, becomes the status.
     */
    fun runDiagnostics() {
        val channel = state.channel
        setState(
            state.copy(
                isRunningDiagnostics = true,
                status = null,
            ),
        )
        scope.launch {
            runCatching { repository.runDiagnostics(accessToken, channel, versionCode) }
                .onSuccess { diagnostics ->
                    setState(
                        state.copy(
                            diagnostics = diagnostics,
                            isRunningDiagnostics = false,
                            status = diagnostics.message ?: "Diagnostics complete.",
                        ),
                    )
                }
                .onFailure { error ->
                    setState(
                        state.copy(
                            isRunningDiagnostics = false,
                            status = error.message ?: "Diagnostics failed.",
                        ),
                    )
                }
        }
    }

    /**
     * The edited settings show at once. On success they are replaced by the repository's returned
     * copy; on failure the edited values stay and only the flag and status change.
     */
    private fun saveProfileSettings(nextSettings: ProfileLibrarySettings) {
        setState(
            state.copy(
                profileSettings = nextSettings,
                isSavingSettings = true,
                status = null,
            ),
        )
        scope.launch {
            runCatching { repository.updateProfileLibrarySettings(accessToken, nextSettings) }
                .onSuccess { saved ->
                    setState(
                        state.copy(
                            profileSettings = saved,
                            isSavingSettings = false,
                            status = "Profile library defaults saved.",
                        ),
                    )
                }
                .onFailure { error ->
                    setState(
                        state.copy(
                            isSavingSettings = false,
                            status = error.message ?: "Could not save profile library defaults.",
                        ),
                    )
                }
        }
    }

    /**
     * Sets startupProfileId optimistically and tracks progress with isSaving, separate from
     * isSavingSettings, so the two kinds of save don't clear each other's flag.
     */
    private fun saveDevicePreference(
        autoLoginProfileId: Int?,
        trustPinDevice: Boolean,
        pin: String?,
    ) {
        setState(
            state.copy(
                startupProfileId = autoLoginProfileId,
                isSaving = true,
                status = null,
            ),
        )
        // Success replaces all three device fields with the returned values and clears the entered
        // PIN. Failure keeps the PIN so the user can retry without retyping.
        scope.launch {
            runCatching {
                repository.updateDevicePreference(
                    accessToken = accessToken,
                    autoLoginProfileId = autoLoginProfileId,
                    trustPinDevice = trustPinDevice,
                    pin = pin,
                )
            }.onSuccess { preference ->
                setState(
                    state.copy(
                        startupProfileId = preference.autoLoginProfileId,
                        trustedProfileId = preference.trustedProfileId,
                        trustedUntil = preference.trustedUntil,
                        startupPin = "",
                        isSaving = false,
                        status = "Startup profile saved.",
                    ),
                )
            }.onFailure { error ->
                setState(
                    state.copy(
                        isSaving = false,
                        status = error.message ?: "Could not save startup profile.",
                    ),
                )
            }
        }
    }

    private companion object {
        /**
         * The status texts in setStartupProfile and confirmStartupTrust say "4-digit" literally,
         * so changing this length means editing those messages too.
         */
        const val PIN_LENGTH = 4
    }
}
