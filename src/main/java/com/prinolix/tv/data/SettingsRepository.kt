/*
 * Wraps the backend calls for app updates, diagnostics, profile library settings and the device
 * preference, and turns their JSON replies into model objects. Each public method sends one
 * request through the shared API client (two for diagnostics), unwraps the reply's "data" object
 * and maps it with a private extension function. The mappers never fail on missing fields. They
 * fill defaults or nulls instead, so callers always get a fully built model even when the server
 * sends an empty or partial object.
 */
package com.prinolix.tv.data

import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.model.AppRelease
import com.prinolix.tv.model.AppUpdateInfo
import com.prinolix.tv.model.DiagnosticsSnapshot
import com.prinolix.tv.model.ProfileDevicePreference
import com.prinolix.tv.model.ProfileLibrarySettings
import org.json.JSONArray
import org.json.JSONObject

class SettingsRepository(
    private val apiClient: VodApiClient
) {
    /**
     * Sends the channel and installed version code as query parameters. A reply with no "data"
     * object reads as "no update available" with a null release.
     */
    suspend fun checkForUpdate(channel: String, versionCode: Int): AppUpdateInfo {
        val response = apiClient.get("updates/current?channel=$channel&version_code=$versionCode")
        val data = response.optJSONObject("data") ?: JSONObject()
        return AppUpdateInfo(
            updateAvailable = data.optBoolean("update_available", false),
            release = data.optJSONObject("release")?.toRelease()
        )
    }

    /**
     * Runs the update check and then an authenticated session check, and reports which of them
     * passed instead of throwing.
     */
    suspend fun runDiagnostics(
        accessToken: String,
        channel: String,
        versionCode: Int
    ): DiagnosticsSnapshot {
        var apiReachable = false
        var sessionValid = false
        var updateCheckOk = false
        // Keeps the first failure only. If both checks fail, the update-check message wins.
        var errorMessage: String? = null
        runCatching { checkForUpdate(channel, versionCode) }
            .onSuccess {
                apiReachable = true
                updateCheckOk = true
            }
            .onFailure { failure ->
                errorMessage = failure.message ?: "Update check failed."
            }
        // This runs even when the update check failed, so a session success alone still marks the
        // API as reachable.
        runCatching { apiClient.get("session", accessToken) }
            .onSuccess {
                apiReachable = true
                sessionValid = true
            }
            .onFailure { failure ->
                errorMessage = errorMessage ?: (failure.message ?: "Session check failed.")
            }
        return DiagnosticsSnapshot(
            apiReachable = apiReachable,
            sessionValid = sessionValid,
            updateCheckOk = updateCheckOk,
            message = errorMessage
        )
    }

    /**
     * Sends the five library fields as a PATCH to the profile's path and returns the settings as
     * the server stored them.
     */
    suspend fun updateProfileLibrarySettings(
        accessToken: String,
        settings: ProfileLibrarySettings
    ): ProfileLibrarySettings {
        val payload = JSONObject()
            .put("library_grid_size", settings.libraryGridSize)
            .put("library_default_view", settings.libraryDefaultView)
            .put("library_default_content", settings.libraryDefaultContent)
            .put("library_default_sort", settings.libraryDefaultSort)
            .put("library_sidebar_mode", settings.librarySidebarMode)
        val response = apiClient.patch(
            path = "profiles/${settings.profileId}",
            payload = payload,
            accessToken = accessToken
        )
        val data = response.optJSONObject("data") ?: JSONObject()
        // Prefers a nested "profile" object and otherwise reads "data" itself. Fields missing from
        // the reply fall back to fixed defaults, not to the values that were sent.
        return data.optJSONObject("profile")?.toProfileLibrarySettings(settings.profileId)
            ?: data.toProfileLibrarySettings(settings.profileId)
    }

    /**
     * Saves which profile auto-logs in on this device and whether the PIN device is trusted.
     */
    suspend fun updateDevicePreference(
        accessToken: String,
        autoLoginProfileId: Int?,
        trustPinDevice: Boolean,
        pin: String?
    ): ProfileDevicePreference {
        val payload = JSONObject()
            .put("auto_login_profile_id", autoLoginProfileId ?: JSONObject.NULL)
            .put("trust_pin_device", trustPinDevice)
        // The PIN is sent only when it has non-whitespace content, so a blank PIN never reaches
        // the server.
        if (!pin.isNullOrBlank()) {
            payload.put("pin", pin)
        }
        val response = apiClient.post(
            path = "profiles/device-preference",
            payload = payload,
            accessToken = accessToken
        )
        val data = response.optJSONObject("data") ?: JSONObject()
        return (data.optJSONObject("device_preference") ?: data).toDevicePreference()
    }

    /**
     * A non-positive minimum version or APK size becomes null. For example,
     * "min_supported_version_code": 0 means no minimum.
     */
    private fun JSONObject.toRelease(): AppRelease {
        return AppRelease(
            channel = optString("channel").ifBlank { "stable" },
            versionCode = optInt("version_code", 0),
            versionName = optString("version_name").ifBlank { "Unknown" },
            mandatory = optBoolean("mandatory", false),
            minSupportedVersionCode = optInt("min_supported_version_code", 0).takeIf { it > 0 },
            apkUrl = optString("apk_url").takeCleanValue(),
            apkSha256 = optString("apk_sha256").takeCleanValue(),
            apkSizeBytes = optLong("apk_size_bytes", 0L).takeIf { it > 0L },
            changelogSummary = optString("changelog_summary").takeCleanValue(),
            changelogItems = optJSONArray("changelog_items").toStringList(),
            publishedAt = optString("published_at").takeCleanValue()
        )
    }

    /**
     * The reply's "id" overrides defaultProfileId only when present.
     */
    private fun JSONObject.toProfileLibrarySettings(defaultProfileId: Int): ProfileLibrarySettings {
        return ProfileLibrarySettings(
            profileId = optInt("id", defaultProfileId),
            libraryGridSize = optString("library_grid_size").ifBlank { "medium" },
            libraryDefaultView = optString("library_default_view").ifBlank { "library" },
            libraryDefaultContent = optString("library_default_content").ifBlank { "all" },
            libraryDefaultSort = optString("library_default_sort").ifBlank { "recent" },
            librarySidebarMode = optString("library_sidebar_mode").ifBlank { "libraries" }
        )
    }

    private fun JSONObject.toDevicePreference(): ProfileDevicePreference {
        return ProfileDevicePreference(
            autoLoginProfileId = optNullableInt("auto_login_profile_id"),
            trustedProfileId = optNullableInt("trusted_profile_id"),
            trustedUntil = if (isNull("trusted_until")) null else optString("trusted_until").ifBlank { null }
        )
    }

    /**
     * Separates absent or JSON-null values, which return null, from real numbers. A present but
     * non-numeric value becomes 0 through optInt.
     */
    private fun JSONObject.optNullableInt(key: String): Int? {
        if (!has(key) || isNull(key)) {
            return null
        }
        return optInt(key)
    }

    /**
     * A missing array gives an empty list, and blank entries are dropped.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) {
            return emptyList()
        }
        val values = mutableListOf<String>()
        for (index in 0 until length()) {
            val value = optString(index)
            if (value.isNotBlank()) {
                values.add(value)
            }
        }
        return values
    }

    /**
     * Treats blank text and "N/A" in any letter case as no value.
     */
    private fun String.takeCleanValue(): String? {
        return takeIf { it.isNotBlank() && !it.equals("N/A", ignoreCase = true) }
    }
}
