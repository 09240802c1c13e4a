/*
 * Holds a signed-in session's token, user, profiles and active profile choice.
 */
package com.prinolix.tv.model

data class AuthenticatedSession(
    val accessToken: String?,
    val user: ViewerUser?,
    val profiles: List<ViewerProfile>,
    val activeProfileId: Int?,
    val profileSelectionRequired: Boolean,
    val devicePreference: ProfileDevicePreference = ProfileDevicePreference()
) {
    /**
     * Null when activeProfileId is null or matches no profile in the list.
     */
    val activeProfile: ViewerProfile?
        get() = activeProfileId?.let { id -> profiles.firstOrNull { it.id == id } }
}
