/*
 * Handles a TV device's sign-in lifecycle against the VOD API: device-code pairing, password
 * login, restoring a saved session, choosing or clearing a viewer profile, saving device
 * preferences and logging out. The bearer token lives in TokenStore. Login or an approved
 * device-token poll stores it, and the profile methods read it back, so one of those must succeed
 * first. Every session-shaped response goes through parseSession, which unwraps an optional "data"
 * envelope and fills missing fields with defaults.
 */
package com.prinolix.tv.auth

import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.api.VodApiException
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.DeviceCodeChallenge
import com.prinolix.tv.model.DeviceMetadata
import com.prinolix.tv.model.DeviceTokenResult
import com.prinolix.tv.model.ProfileDevicePreference
import com.prinolix.tv.model.ViewerProfile
import com.prinolix.tv.model.ViewerUser
import org.json.JSONArray
import org.json.JSONObject

class AuthRepository(
    private val apiClient: VodApiClient,
    private val tokenStore: TokenStore,
    private val deviceMetadata: DeviceMetadata
) {
    /**
     * Returns null when no token is stored. A 401 also clears the stored token and returns null,
     * so the next call does not retry a dead token. Any other API error is rethrown to the caller.
     */
    suspend fun restoreSession(): AuthenticatedSession? {
        val token = tokenStore.getAccessToken() ?: return null
        return try {
            // The session endpoint may omit access_token, so the token that was just used is
            // passed as the fallback and carried into the session.
            parseSession(apiClient.get("session", accessToken = token), fallbackToken = token)
        } catch (error: VodApiException) {
            if (error.statusCode == 401) {
                tokenStore.clear()
                null
            } else {
                throw error
            }
        }
    }

    suspend fun requestDeviceCode(): DeviceCodeChallenge {
        val response = apiClient.post("auth/device/code", payload = devicePayload())
        val data = response.payload()
        // verificationUri tries verification_uri, then verification_url, then "/pair". Timings are
        // clamped: expires_in 30 becomes 60, interval 1 becomes 3, and missing values give 900 and
        // 5.
        return DeviceCodeChallenge(
            deviceCode = data.optString("device_code"),
            userCode = data.optString("user_code"),
            verificationUri = data.optString("verification_uri").ifBlank {
                data.optString("verification_url")
            }.ifBlank {
                "/pair"
            },
            expiresInSeconds = data.optInt("expires_in", 900).coerceAtLeast(60),
            intervalSeconds = data.optInt("interval", 5).coerceAtLeast(3)
        )
    }

    suspend fun pollDeviceToken(deviceCode: String): DeviceTokenResult {
        return try {
            val response = apiClient.post(
                "auth/device/token",
                payload = devicePayload().put("device_code", deviceCode)
            )
            // A successful response can still mean "not yet", either through status or through
            // code. Both are lowercased before matching, so a code of "SLOW_DOWN" counts as
            // pending.
            if (response.optString("status").lowercase() == "pending" || response.optString("code").lowercase() in pendingCodes) {
                return DeviceTokenResult.Pending
            }
            val session = parseSession(response, fallbackToken = null)
            // parseSession gets no fallback here, so a blank access_token yields a null token and
            // nothing is saved.
            session.accessToken?.let(tokenStore::saveAccessToken)
            DeviceTokenResult.Approved(session)
        } catch (error: VodApiException) {
            // Pending codes are checked before status, and 404, 409 and 428 are also treated as
            // still pending. Anything else, such as a 401 without a pending code, becomes Rejected
            // with the exception message.
            when {
                error.errorCode in pendingCodes -> DeviceTokenResult.Pending
                error.statusCode == 404 || error.statusCode == 409 || error.statusCode == 428 -> DeviceTokenResult.Pending
                else -> DeviceTokenResult.Rejected(error.message)
            }
        }
    }

    suspend fun login(username: String, password: String): AuthenticatedSession {
        val response = apiClient.post(
            "auth/login",
            payload = devicePayload()
                .put("username", username)
                .put("password", password)
        )
        val session = parseSession(response, fallbackToken = null)
        session.accessToken?.let(tokenStore::saveAccessToken)
        return session
    }

    suspend fun selectProfile(profileId: Int, pin: String?, currentPin: String? = null): AuthenticatedSession {
        // The profile methods need a stored token and throw IllegalArgumentException without one.
        val token = tokenStore.getAccessToken() ?: throw IllegalArgumentException("No active bearer token.")
        // The select response is discarded. The session is fetched again afterwards, so the result
        // reflects the server's view of the active profile.
        apiClient.post(
            "profiles/select",
            accessToken = token,
            payload = JSONObject()
                .put("profile_id", profileId)
                .apply {
                    // Null or blank PINs are left out of the payload rather than sent as empty
                    // strings.
                    if (!pin.isNullOrBlank()) put("pin", pin)
                    if (!currentPin.isNullOrBlank()) put("current_pin", currentPin)
                }
        )
        val session = parseSession(apiClient.get("session", accessToken = token), fallbackToken = token)
        session.accessToken?.let(tokenStore::saveAccessToken)
        return session
    }

    suspend fun clearProfileSelection(currentPin: String? = null): AuthenticatedSession {
        val token = tokenStore.getAccessToken() ?: throw IllegalArgumentException("No active bearer token.")
        apiClient.post(
            "profiles/clear-selection",
            accessToken = token,
            payload = JSONObject().apply {
                if (!currentPin.isNullOrBlank()) put("current_pin", currentPin)
            }
        )
        return parseSession(apiClient.get("session", accessToken = token), fallbackToken = token)
    }

    suspend fun saveDevicePreference(
        autoLoginProfileId: Int?,
        trustPinDevice: Boolean,
        pin: String?
    ): ProfileDevicePreference {
        val token = tokenStore.getAccessToken() ?: throw IllegalArgumentException("No active bearer token.")
        val response = apiClient.post(
            "profiles/device-preference",
            accessToken = token,
            payload = JSONObject()
                .put("auto_login_profile_id", autoLoginProfileId ?: JSONObject.NULL)
                .put("trust_pin_device", trustPinDevice)
                .apply {
                    if (!pin.isNullOrBlank()) put("pin", pin)
                }
        ).payload()
        // The preference may be nested under device_preference or may be the payload itself.
        return (response.optJSONObject("device_preference") ?: response).toDevicePreference()
    }

    suspend fun logout() {
        val token = tokenStore.getAccessToken()
        if (token != null) {
            // Server-side logout failures are swallowed, and the local token is cleared whatever
            // the outcome.
            runCatching { apiClient.post("auth/logout", accessToken = token) }
        }
        tokenStore.clear()
    }

    private fun devicePayload(): JSONObject {
        return JSONObject()
            .put("device_uid", deviceMetadata.uid)
            .put("device_name", deviceMetadata.name)
            .put("platform", deviceMetadata.platform)
            .put("app_version", deviceMetadata.appVersion)
    }

    private fun parseSession(response: JSONObject, fallbackToken: String?): AuthenticatedSession {
        val data = response.payload()
        // A non-blank access_token in the response wins over fallbackToken.
        val token = data.optString("access_token")
            .takeIf(String::isNotBlank)
            ?: fallbackToken

        val profiles = data.optJSONArray("profiles").toProfiles()
        // The active profile id comes from active_profile_id, or else from active_profile.id.
        val activeProfileId = data.optNullableInt("active_profile_id")
            ?: data.optJSONObject("active_profile")?.optNullableInt("id")
        return AuthenticatedSession(
            accessToken = token,
            user = data.optJSONObject("user")?.toUser(),
            profiles = profiles,
            activeProfileId = activeProfileId,
            profileSelectionRequired = data.optBoolean("profile_selection_required", activeProfileId == null && profiles.isNotEmpty()),
            devicePreference = data.optJSONObject("device_preference").toDevicePreference()
        )
    }

    /**
     * Falls back to the object itself when there is no "data" object, so wrapped and unwrapped
     * responses parse alike.
     */
    private fun JSONObject.payload(): JSONObject {
        return optJSONObject("data") ?: this
    }

    private fun JSONObject.toUser(): ViewerUser {
        return ViewerUser(
            id = optInt("id"),
            username = optString("username").ifBlank { "viewer" },
            role = optString("role").takeIf(String::isNotBlank)
        )
    }

    private fun JSONArray?.toProfiles(): List<ViewerProfile> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                // Non-object entries are skipped, but the fallback name uses the raw position. The
                // entry at index 2 becomes "Profile 3" even if an earlier entry was skipped.
                val profile = optJSONObject(index) ?: continue
                val name = profile.optString("name").ifBlank {
                    "Profile ${index + 1}"
                }
                add(
                    ViewerProfile(
                        id = profile.optInt("id"),
                        name = name,
                        initials = profile.optString("initials").ifBlank {
                            initialsFor(name)
                        },
                        pinRequired = profile.optBoolean("pin_required", profile.optBoolean("has_pin", false)),
                        libraryGridSize = profile.optString("library_grid_size").ifBlank { "medium" },
                        libraryDefaultView = profile.optString("library_default_view").ifBlank { "library" },
                        libraryDefaultContent = profile.optString("library_default_content").ifBlank { "all" },
                        libraryDefaultSort = profile.optString("library_default_sort").ifBlank { "recent" },
                        librarySidebarMode = profile.optString("library_sidebar_mode").ifBlank { "libraries" }
                    )
                )
            }
        }
    }

    private fun JSONObject.optNullableInt(key: String): Int? {
        // optInt alone returns 0 for a missing key. This returns null for a missing key or a JSON
        // null, so 0 can remain a real id.
        return if (has(key) && !isNull(key)) optInt(key) else null
    }

    private fun JSONObject?.toDevicePreference(): ProfileDevicePreference {
        if (this == null) return ProfileDevicePreference(null, null, null)
        return ProfileDevicePreference(
            autoLoginProfileId = optNullableInt("auto_login_profile_id"),
            trustedProfileId = optNullableInt("trusted_profile_id"),
            trustedUntil = if (isNull("trusted_until")) null else optString("trusted_until").takeIf(String::isNotBlank)
        )
    }

    private fun initialsFor(name: String): String {
        // Takes the uppercased first letters of at most two words, splitting on space, hyphen and
        // underscore. "mary-ann smith" gives "MA", and a name made only of separators, such as
        // "--", gives "V".
        return name.split(" ", "-", "_")
            .filter(String::isNotBlank)
            .take(2)
            .joinToString(separator = "") { it.first().uppercaseChar().toString() }
            .ifBlank { "V" }
    }

    private companion object {
        /**
         * These are compared against the lowercased status and code fields on success, and against
         * VodApiException.errorCode as it arrives on failure.
         */
        private val pendingCodes = setOf(
            "authorization_pending",
            "pending",
            "slow_down",
            "device_pending"
        )
    }
}
