/*
 * Turns catalogue JSON objects into MediaItem cards for the TV UI. fromArray walks an array and
 * hands each object to fromJson, which drops entries with no usable title and otherwise derives an
 * id, a media type, progress and display labels through the private helpers below. Artwork URLs
 * are made absolute against the API origin, and each card gets a gradient palette picked from its
 * title. The object keeps no mutable state, so its calls can come in any order.
 */
package com.prinolix.tv.data

import androidx.compose.ui.graphics.Color
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MediaType
import java.net.URI
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object MediaItemMapper {
    fun fromJson(json: JSONObject, label: String): MediaItem? {
        val title = json.optString("title")
            .ifBlank { json.optString("series_title") }
            .ifBlank { json.optString("episode_title") }
            .ifBlank { json.optString("name") }
        if (title.isBlank()) return null
        // The id comes from the first source that yields a value: a direct field, then the digits
        // of a key such as "series:42" giving "42", then the digits of a url such as
        // "/details/17?x=1" giving "17", and finally the title's hash code, so items lacking all
        // of these share an id when their titles match.
        val itemKey = json.optString("").cleanValueOrNull()
            ?: Regex("^(?:video|series):(\\d+)$", RegexOption.IGNORE_CASE)
                .find(json.optString("key").trim())?.groupValues?.getOrNull(1)
            ?: Regex("/(?:details|videos|series)/(\\d+)(?:[/#?].*)?$", RegexOption.IGNORE_CASE)
                .find(json.optString("url").trim())?.groupValues?.getOrNull(1)
            ?: title.hashCode().toString()
        val mediaType = mediaTypeFromJson(json)
        // duration is read only as the default for total_duration, so a present total_duration of
        // 0 still wins over a positive duration.
        val durationSeconds = json.optInt("total_duration", json.optInt("duration", 0))
        val positionSeconds = json.optInt("resume_time", 0)
        val runtimeMinutes = json.optInt("runtime", json.optInt("runtime_minutes", 0))
        // Resume time over duration takes priority over progress_percent: 1800 of 3600 seconds
        // gives 0.5, while progress_percent 40 alone gives 0.4; results are clamped to 0..1, and
        // with neither signal progress stays null.
        val resumeRatio = if (durationSeconds > 0 && positionSeconds > 0) {
            (positionSeconds.toFloat() / durationSeconds.toFloat()).coerceIn(0f, 1f)
        } else if (json.optInt("progress_percent", 0) > 0) {
            (json.optInt("progress_percent", 0) / 100f).coerceIn(0f, 1f)
        } else {
            null
        }

        // A positive series_id is used as is; otherwise a numeric id becomes the series id only
        // when the type resolved to Series. Genres split on commas, slashes or pipes, keep at most
        // three, and fall back to the type name when none remain.
        return MediaItem(
            id = itemKey,
            title = title,
            eyebrow = label,
            type = mediaType,
            seriesId = json.optInt("series_id", 0).takeIf { it > 0 } ?: itemKey.toIntOrNull()?.takeIf { mediaType == MediaType.Series },
            year = (json.optInt("year", json.optInt("release_year", 0)).takeIf { it > 0 }?.toString()).orEmpty(),
            duration = formatRuntime(runtimeMinutes),
            quality = json.optString("quality")
                .cleanValueOrNull()
                ?: json.optString("resolution").cleanValueOrNull()
                ?: json.optString("actual_resolution").cleanValueOrNull()
                .orEmpty(),
            rating = formatRating(json.optString("rating").ifBlank { json.optString("imdb_rating") }),
            synopsis = json.optString("plot").ifBlank { json.optString("description") },
            genres = json.optString("genres")
                .ifBlank { json.optString("genre") }
                .split(",", "/", "|")
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.equals("", true) }
                .take(3)
                .ifEmpty { listOf(mediaType.name) },
            artwork = paletteFor(title),
            resumeSeconds = positionSeconds,
            durationSeconds = durationSeconds,
            progress = resumeRatio,
            progressLabel = remainingLabel(positionSeconds, durationSeconds),
            seasonEpisode = seasonEpisodeLabel(json),
            posterUrl = json.optString("poster_url").takeUrl(),
            posterThumbUrl = json.optString("poster_thumb_url").takeUrl(),
            backdropUrl = json.optString("backdrop_url").takeUrl(),
            contentRating = json.optString("content_rating").cleanValueOrNull(),
            hasSubtitles = if (json.has("has_subtitles")) json.optBoolean("has_subtitles") else null
        )
    }

    /**
     * A null array gives an empty list; non-object elements and objects fromJson rejects are
     * skipped, so the result can be shorter than the array while keeping input order.
     */
    fun fromArray(array: JSONArray?, label: String): List<MediaItem> {
        if (array == null) return emptyList()
        val items = mutableListOf<MediaItem>()
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let { json ->
                fromJson(json, label)?.let { items.add(it) }
            }
        }
        return items
    }

    // Series markers in key/url or episode counts win over the declared card type.
    private fun mediaTypeFromJson(json: JSONObject): MediaType {
        val cardType = json.optString("card_type").lowercase()
        val type = json.optString("type").lowercase()
        val key = json.optString("key").lowercase()
        val url = json.optString("url").lowercase()
        // Order matters: card_type "series" with a positive season becomes Episode, but without a
        // season it is Series; type is checked only after season and episode numbers, so type
        // "series" with episode 3 becomes Episode.
        return when {
            key.startsWith("series:") || url.contains(Regex("""/series/\d+""")) -> MediaType.Series
            json.has("total_episodes") || json.has("episodes_count") || json.optInt("episode_count", 0) > 0 -> MediaType.Series
            cardType == "series" && json.optInt("season", 0) <= 0 -> MediaType.Series
            cardType == "series" || type == "episode" -> MediaType.Episode
            json.optInt("season", 0) > 0 || json.optInt("episode", 0) > 0 -> MediaType.Episode
            type == "series" -> MediaType.Series
            type == "concert" -> MediaType.Concert
            else -> MediaType.Movie
        }
    }

    private fun remainingLabel(positionSeconds: Int, durationSeconds: Int): String? {
        if (positionSeconds <= 0 || durationSeconds <= 0 || positionSeconds >= durationSeconds) return null
        // Remaining time rounds to the nearest minute but never below one: 30 seconds left gives
        // 0.5, which rounds to 1; unstarted or finished items get no label.
        val minutesLeft = ((durationSeconds - positionSeconds) / 60f).roundToInt().coerceAtLeast(1)
        return "${minutesLeft}m left"
    }

    private fun seasonEpisodeLabel(json: JSONObject): String? {
        val season = json.optInt("season", 0)
        val episode = json.optInt("episode", 0)
        if (season <= 0 || episode <= 0) return null
        // Both numbers are zero-padded to two digits, so season 1 episode 5 yields "01" and "05";
        // a missing or zero part suppresses the label.
        val seasonLabel = season.toString().padStart(2, '0')
        val episodeLabel = episode.toString().padStart(2, '0')
        return "$seasonLabel$episodeLabel"
    }

    private fun formatRuntime(minutes: Int): String {
        // Non-positive runtimes give an empty string; 125 minutes splits into hours 2 and rest 5,
        // and the rest is dropped when it is zero.
        if (minutes <= 0) return ""
        if (minutes < 60) return "$minutes"
        val hours = minutes / 60
        val rest = minutes % 60
        return if (rest == 0) "$hours" else "$hours$rest"
    }

    private fun formatRating(rating: String): String =
        rating.cleanValueOrNull()?.let { value ->
            if (value.startsWith("", true)) value else "$value"
        }.orEmpty()

    private fun String.takeUrl(): String? =
        trim().takeIf { it.isNotBlank() && !it.equals("", true) }?.toAbsoluteArtworkUrl()

    // Relative artwork paths are resolved against the API origin.
    private fun String.toAbsoluteArtworkUrl(): String =
        when {
            startsWith("http://", ignoreCase = true) -> this
            startsWith("https://", ignoreCase = true) -> this
            startsWith("data:", ignoreCase = true) -> this
            startsWith("//") -> "${apiScheme()}:$this"
            startsWith("/") -> "${apiOrigin()}$this"
            else -> "${apiOrigin()}/$this"
        }

    private fun apiOrigin(): String {
        val base = ""
        // Only scheme, host and an explicit port are kept from the base, dropping any path; if it
        // does not parse or lacks a scheme or host, the base is returned with a trailing /api/v1
        // removed.
        val uri = runCatching { URI(base) }.getOrNull()
        val scheme = uri?.scheme
        val host = uri?.host
        if (uri == null || scheme.isNullOrBlank() || host.isNullOrBlank()) {
            return base.removeSuffix("/api/v1")
        }
        val portPart = if (uri.port >= 0) ":${uri.port}" else ""
        return "$scheme://$host$portPart"
    }

    /**
     * Falls back to http when no scheme can be parsed; used to complete protocol-relative paths
     * that begin with //.
     */
    private fun apiScheme(): String =
        runCatching { URI("").scheme }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "http"

    /**
     * Besides blank values, the text null in any case counts as missing, since optString can
     * return it for a JSON null.
     */
    private fun String?.cleanValueOrNull(): String? =
        this?.takeIf { it.isNotBlank() && !it.equals("", true) && !it.equals("null", true) }

    private fun paletteFor(title: String): List<Color> {
        val palettes = listOf(
            listOf(Color(0xFF244F7A), Color(0xFF6B2DB9), Color(0xFF07111F)),
            listOf(Color(0xFFE45B46), Color(0xFF6B2DB9), Color(0xFF0B2444)),
            listOf(Color(0xFF8FCBFF), Color(0xFF203A64), Color(0xFF07111F)),
            listOf(Color(0xFFD9D9D9), Color(0xFF6B0E1D), Color(0xFF08111F)),
            listOf(Color(0xFF1B86D0), Color(0xFFCB3AAE), Color(0xFF07111F)),
            listOf(Color(0xFF3E4F60), Color(0xFF7C6750), Color(0xFF07111F))
        )
        // The same title always maps to the same palette, indexed by its hash modulo the six
        // palettes, so a card's artwork stays the same across reloads.
        return palettes[abs(title.hashCode()) % palettes.size]
    }
}
