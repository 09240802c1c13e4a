/*
 * Wraps the VOD API's playback endpoints. start opens a session and parses the stream, tracks and
 * next episode; saveProgress reports the position with buffering telemetry and app identity;
 * status polls for revocation or a new stream URL. Each call sends the caller's access token and
 * reads the response's data object, treating a missing one as empty so defaults apply. Blank or
 * "N/A" strings become null.
 */
package com.prinolix.tv.data

import com.prinolix.tv.BuildConfig
import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.model.NextEpisode
import com.prinolix.tv.model.PlaybackProgressResult
import com.prinolix.tv.model.PlaybackSession
import com.prinolix.tv.model.PlaybackStatus
import com.prinolix.tv.model.PlaybackTelemetry
import com.prinolix.tv.model.PlaybackTrack
import org.json.JSONArray
import org.json.JSONObject

class PlaybackRepository(
    private val apiClient: VodApiClient,
    private val deviceName: String? = null,
    private val clientPlatform: String = "android_tv",
    private val appPackage: String = BuildConfig.APPLICATION_ID,
    private val appVersionName: String = BuildConfig.VERSION_NAME,
    private val appVersionCode: Int = BuildConfig.VERSION_CODE
) {
    /**
     * Throws IllegalArgumentException from toPlaybackSession when the server returns no stream
     * URL, so callers must handle that failure.
     */
    suspend fun start(accessToken: String, videoId: Int): PlaybackSession {
        val response = apiClient.post("playback/$videoId/start", accessToken = accessToken)
        return (response.optJSONObject("data") ?: JSONObject()).toPlaybackSession()
    }

    suspend fun saveProgress(
        accessToken: String,
        videoId: Int,
        seconds: Long,
        paused: Boolean,
        telemetry: PlaybackTelemetry = PlaybackTelemetry()
    ): PlaybackProgressResult {
        // Negative counts are clamped to zero, booleans are sent as 1 or 0, and blank optional
        // strings are left out rather than sent empty.
        val body = JSONObject()
            .put("time", seconds.coerceAtLeast(0))
            .put("paused", if (paused) 1 else 0)
            .put("buffer_seconds", telemetry.bufferSeconds.coerceAtLeast(0))
            .put("rebuffer_count", telemetry.rebufferCount.coerceAtLeast(0))
            .put("rebuffer_seconds", telemetry.rebufferSeconds.coerceAtLeast(0))
            .put("rebuffered", if (telemetry.rebuffered) 1 else 0)
            .put("client_platform", clientPlatform)
            .put("app_package", appPackage)
            .put("app_version_name", appVersionName)
            .put("app_version_code", appVersionCode.coerceAtLeast(0))
            .putClean("device_name", deviceName)
            .putClean("player_error_code", telemetry.playerErrorCode)
            .putClean("player_error_message", telemetry.playerErrorMessage)
        val response = apiClient.post("playback/$videoId/progress", body, accessToken)
        val data = response.optJSONObject("data") ?: JSONObject()
        // If the server omits these fields, the result assumes a limit of one playback, none
        // active, and no stop request.
        return PlaybackProgressResult(
            stopPlayback = data.optBoolean("stop_playback", false),
            limit = data.optInt("limit", 1),
            activePlaybacks = data.optInt("active_playbacks", 0)
        )
    }

    /**
     * When refreshStream is set, the query refresh_stream=1 is added to the status path.
     */
    suspend fun status(accessToken: String, videoId: Int, refreshStream: Boolean = false): PlaybackStatus {
        val data = apiClient.get(
            path = "playback/$videoId/status${if (refreshStream) "?refresh_stream=1" else ""}",
            accessToken = accessToken
        ).optJSONObject("data") ?: JSONObject()
        return PlaybackStatus(
            revoke = data.optBoolean("revoke", false),
            message = data.optString("message").takeCleanValue(),
            streamUrl = data.optString("stream_url").takeCleanValue(),
            tokenExpiresAt = data.optString("stream_token_expires_at").takeCleanValue(),
            tokenTtlSeconds = data.optInt("stream_token_ttl_seconds", 0).takeIf { it > 0 }
        )
    }

    private fun JSONObject.toPlaybackSession(): PlaybackSession {
        // optString yields an empty string for a missing key, so a missing or blank stream_url
        // fails require here.
        val streamUrl = optString("stream_url").also { url ->
            require(url.isNotBlank()) { "Playback stream was not returned by the server." }
        }
        return PlaybackSession(
            streamUrl = streamUrl,
            tokenExpiresAt = optString("stream_token_expires_at").takeCleanValue(),
            tokenTtlSeconds = optInt("stream_token_ttl_seconds", 60).coerceAtLeast(1),
            hasSubtitles = optBoolean("has_subtitles", false),
            subtitleUrl = optString("subtitle_url").takeCleanValue(),
            subtitleLanguage = optString("subtitle_language").takeCleanValue(),
            audioTracks = optJSONArray("audio_tracks").toTracks(),
            subtitleTracks = optJSONArray("subtitle_tracks").toTracks(),
            nextEpisode = optJSONObject("next_episode")?.toNextEpisode()
        )
    }

    /**
     * A null array yields an empty list. Entries that are not objects are skipped, but index still
     * counts them, so ids and fallback labels follow array position.
     */
    private fun JSONArray?.toTracks(): List<PlaybackTrack> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(
                    PlaybackTrack(
                        id = item.optString("id").ifBlank { index.toString() },
                        label = item.optString("label").ifBlank {
                            item.optString("language").ifBlank { "Track ${index + 1}" }
                        },
                        language = item.optString("language").takeCleanValue(),
                        codec = item.optString("codec").takeCleanValue(),
                        isDefault = item.optBoolean("default", false),
                        isExternal = item.optBoolean("external", false)
                    )
                )
            }
        }
    }

    /**
     * Returns null unless id is positive; season and episode default to 1.
     */
    private fun JSONObject.toNextEpisode(): NextEpisode? {
        val id = optInt("id", 0)
        if (id <= 0) return null
        return NextEpisode(
            id = id,
            title = optString("title").ifBlank { "Next Episode" },
            season = optInt("season", 1),
            episode = optInt("episode", 1)
        )
    }

    /**
     * Treats blank strings and "N/A" in any case as absent.
     */
    private fun String.takeCleanValue(): String? = takeIf { it.isNotBlank() && !it.equals("N/A", ignoreCase = true) }

    private fun JSONObject.putClean(name: String, value: String?): JSONObject {
        // Trims before checking, so whitespace-only values are dropped and the trimmed text is
        // what gets sent.
        val clean = value?.trim()?.takeIf { it.isNotBlank() }
        return if (clean == null) this else put(name, clean)
    }
}
