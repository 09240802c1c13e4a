/*
 * Loads detail screens for videos, series, people and genres from a VOD API, and sends watch-list
 * and rating changes. Each loader fetches one primary JSON response and maps it into a model, and
 * a failure there propagates to the caller. Secondary lookups such as credits, related genre items
 * and watch-list status are wrapped with runCatching, so their failures become defaults but
 * cancellation still propagates. Shared private helpers turn missing or placeholder JSON values
 * into null or empty values, and resolve relative artwork paths against the API origin.
 */
package com.prinolix.tv.data

import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.model.GenreDetail
import com.prinolix.tv.model.HomeRail
import com.prinolix.tv.model.MediaCredit
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MediaVersion
import com.prinolix.tv.model.NextEpisode
import com.prinolix.tv.model.PersonDetail
import com.prinolix.tv.model.SeriesDetail
import com.prinolix.tv.model.VideoDetail
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own beyond the client, so the same instance can serve concurrent loads.
 */
class DetailRepository(
    private val apiClient: VodApiClient,
) {

    /**
     * Makes up to five requests in sequence: the video itself, its credits endpoint, the first
     * genre, then watch-list status. Only the first one can fail the whole load.
     */
    suspend fun loadVideo(accessToken: String?, videoId: Int): VideoDetail {
        val body = apiClient.get("videos/$videoId", accessToken)
        val data = body.optJSONObject("data")
        val videoJson = data?.optJSONObject("video") ?: JSONObject()
        // A null mapping aborts the load with IllegalStateException. An absent "video" object is
        // mapped as an empty one rather than skipped.
        val item = MediaItemMapper.fromJson(videoJson, detailLabel(videoJson))
            ?: error("Video detail was empty.")

        // Any non-cancellation failure of the credits request yields an empty list, which then
        // lets the credits embedded in the video JSON take over below.
        val endpointCredits = runCatching {
            val creditsBody = apiClient.get("videos/$videoId/credits", accessToken)
            val creditsData = creditsBody.optJSONObject("data")
            toCredits(creditsData?.optJSONArray("credits"))
        }.rethrowCancellation().getOrDefault(emptyList())
        val localCredits = toCredits(videoJson.optJSONArray("credits"))

        val genre = item.firstRealGenre()
        // With no usable genre, no genre request is made and related stays empty. The items from
        // all genre rows are flattened, movies first, then series.
        val relatedGenre = genre?.let { runCatching { loadGenre(accessToken, it).rows.flatMap { row -> row.items } }.rethrowCancellation().getOrDefault(emptyList()) }.orEmpty()

        // Endpoint credits win only when non-empty. A non-positive series_id becomes null. Related
        // drops the video itself and keeps at most 18 items, so 20 genre items including this one
        // give 18.
        return VideoDetail(
            item = item,
            available = videoJson.optBoolean("available", true),
            seriesId = videoJson.optInt("series_id", 0).takeIf { it > 0 },
            seriesTitle = videoJson.optString("series_title").takeCleanNonBlank(),
            libraryName = videoJson.libraryName(),
            director = videoJson.optString("director").takeCleanNonBlank(),
            finishesAtLabel = videoJson.optString("finishes_at_label").takeCleanNonBlank(),
            subtitleLanguage = videoJson.optString("subtitle_language").takeCleanNonBlank(),
            credits = endpointCredits.ifEmpty { localCredits },
            episodes = MediaItemMapper.fromArray(videoJson.optJSONArray("episodes"), videoJson.optString("series_title").takeCleanNonBlank() ?: "Episodes"),
            versions = toVersions(videoJson.optJSONArray("versions")),
            nextEpisode = toNextEpisode(videoJson.optJSONObject("next_episode")),
            related = relatedGenre.filterNot { it.id == item.id }.take(18),
            inWatchList = watchListStatus(accessToken, videoId),
        )
    }

    /**
     * Unlike loadVideo, a failed episode-page request is not caught here, so it fails the whole
     * series load.
     */
    suspend fun loadSeries(accessToken: String?, seriesId: Int): SeriesDetail {
        val body = apiClient.get("series/$seriesId", accessToken)
        val data = body.optJSONObject("data") ?: JSONObject()
        val seriesJson = data.optJSONObject("series") ?: JSONObject()
        val item = MediaItemMapper.fromJson(
            seriesJson.putIfMissing("", seriesId),
            "Series",
        ) ?: error("Series detail was empty.")
        // Episodes fall back to the array embedded in the series response only when page 1 returns
        // no items. Page and pages still come from the page response in that case.
        val firstEpisodes = loadSeriesEpisodes(accessToken, seriesId, page = 1)
        val fallbackEpisodes = MediaItemMapper.fromArray(data.optJSONArray("episodes"), "Episodes")
        val episodes = firstEpisodes.items.ifEmpty { fallbackEpisodes }
        val genre = item.firstRealGenre()
        val relatedGenre = genre?.let { runCatching { loadGenre(accessToken, it).rows.flatMap { row -> row.items } }.rethrowCancellation().getOrDefault(emptyList()) }.orEmpty()

        return SeriesDetail(
            item = item,
            totalEpisodes = seriesJson.optInt("total_episodes", episodes.size),
            watchedEpisodes = seriesJson.optInt("episodes_watched", 0),
            progressPercent = seriesJson.optInt("overall_progress_percent", 0).coerceIn(0, 100),
            nextEpisode = toNextEpisode(seriesJson.optJSONObject("next_episode")),
            credits = toCredits(seriesJson.optJSONArray("credits")),
            episodes = episodes,
            page = firstEpisodes.page,
            pages = firstEpisodes.pages,
            related = relatedGenre.filterNot { it.id == item.id }.take(18),
        )
    }

    /**
     * Passes the caller's page through unchanged. Checking it against the pages value from
     * loadSeries is left to the caller.
     */
    suspend fun loadMoreSeriesEpisodes(accessToken: String?, seriesId: Int, page: Int): SeriesEpisodePage =
        loadSeriesEpisodes(accessToken, seriesId, page)

    /**
     * A blank name becomes "Person", and a blank or literal "null" department becomes a null role.
     */
    suspend fun loadPerson(accessToken: String?, personId: Int): PersonDetail {
        val body = apiClient.get("people/$personId", accessToken)
        val data = body.optJSONObject("data") ?: JSONObject()
        val person = data.optJSONObject("person") ?: JSONObject()
        return PersonDetail(
            id = person.optInt("", personId),
            name = person.optString("name").ifBlank { "Person" },
            role = person.optString("known_department").takeCleanNonBlank(),
            appearances = MediaItemMapper.fromArray(data.optJSONArray("appearances"), "Appearances"),
        )
    }

    /**
     * Rails are added only when non-empty, in the order Movies then Series, so a genre with
     * neither yields an empty rows list.
     */
    suspend fun loadGenre(accessToken: String?, genre: String?): GenreDetail {
        val body = apiClient.get("genres/${genre.urlEncode()}", accessToken)
        val data = body.optJSONObject("data") ?: JSONObject()
        val movies = MediaItemMapper.fromArray(data.optJSONArray("movies"), "Movies")
        val series = MediaItemMapper.fromArray(data.optJSONArray("series"), "Series")
        return GenreDetail(
            name = data.optString("genre").ifBlank { genre }!!,
            rows = buildList {
                if (movies.isNotEmpty()) add(HomeRail("Movies", movies))
                if (series.isNotEmpty()) add(HomeRail("Series", series))
            },
        )
    }

    /**
     * Adding uses POST with a body and removing uses DELETE on the id path. The returned value is
     * the requested state, not a value read back from the server, and request failures propagate.
     */
    suspend fun setWatchList(accessToken: String?, videoId: Int, inWatchList: Boolean): Boolean {
        if (inWatchList) {
            apiClient.post("watch-list", JSONObject().put("video_id", videoId), accessToken)
        } else {
            apiClient.delete("watch-list/$videoId", accessToken)
        }
        return inWatchList
    }

    suspend fun setRating(accessToken: String?, mediaType: String?, mediaId: Int, rating: Int) {
        apiClient.post(
            "ratings",
            JSONObject()
                .put("media_type", mediaType)
                .put("media_id", mediaId)
                .put("rating", rating),
            accessToken,
        )
    }

    /**
     * Requests 50 episodes per page, and the episode array sits in a nested "data" field. The page
     * falls back to the requested page, and pages is at least 1, so an empty response still
     * reports one page.
     */
    private suspend fun loadSeriesEpisodes(accessToken: String?, seriesId: Int, page: Int): SeriesEpisodePage {
        val body = apiClient.get("series/$seriesId/episodes?page=$page&per_page=50", accessToken)
        val data = body.optJSONObject("data") ?: JSONObject()
        return SeriesEpisodePage(
            items = MediaItemMapper.fromArray(data.optJSONArray("data"), "Episodes"),
            page = data.optInt("page", page),
            pages = data.optInt("pages", 1).coerceAtLeast(1),
        )
    }

    /**
     * Any non-cancellation failure, or a missing field, reports the video as not in the watch
     * list.
     */
    private suspend fun watchListStatus(accessToken: String?, videoId: Int): Boolean =
        runCatching {
            val body = apiClient.get("watch-list?video_id=$videoId", accessToken)
            body.optJSONObject("data")?.optBoolean("in_watch_list", false) ?: false
        }.rethrowCancellation().getOrDefault(false)

    /** A cancelled load stops here instead of turning the cancellation into a default value. */
    private fun <T> Result<T>.rethrowCancellation(): Result<T> = onFailure { if (it is CancellationException) throw it }

    /**
     * Only a type equal to "episode", ignoring case, gives "Episode". Anything else, including a
     * missing type, gives "Movie".
     */
    private fun detailLabel(videoJson: JSONObject): String =
        if (videoJson.optString("type").equals("episode", ignoreCase = true)) "Episode" else "Movie"

    /**
     * Skips entries that are not objects. The role tries "role", then "job", then falls back to
     * "Cast". A person_id of zero or below becomes null, so the credit is not linkable.
     */
    private fun toCredits(credits: JSONArray?): List<MediaCredit> {
        if (credits == null) return emptyList()
        return buildList {
            for (index in 0 until credits.length()) {
                val credit = credits.optJSONObject(index) ?: continue
                add(
                    MediaCredit(
                        personId = credit.optInt("person_id", 0).takeIf { it > 0 },
                        name = credit.optString("name").ifBlank { "Unknown" },
                        role = credit.optString("role").ifBlank { credit.optString("job") }.ifBlank { "Cast" },
                        creditType = credit.optString("credit_type").ifBlank { "cast" },
                        profileUrl = credit.optString("profile_url").takeArtworkUrl(),
                    ),
                )
            }
        }
    }

    /**
     * Codec and resolution values that are blank or "null" become empty strings rather than null.
     * A missing file_size is 0.
     */
    private fun toVersions(versions: JSONArray?): List<MediaVersion> {
        if (versions == null) return emptyList()
        return buildList {
            for (index in 0 until versions.length()) {
                val version = versions.optJSONObject(index) ?: continue
                add(
                    MediaVersion(
                        id = version.optInt("", 0),
                        resolution = version.optString("resolution").takeCleanNonBlank().orEmpty(),
                        videoCodec = version.optString("video_codec").takeCleanNonBlank().orEmpty(),
                        audioCodec = version.optString("audio_codec").takeCleanNonBlank().orEmpty(),
                        fileSize = version.optLong("file_size", 0L),
                    ),
                )
            }
        }
    }

    /**
     * Returns null when the object is absent or the id it reads is not positive. Season and
     * episode default to 1.
     */
    private fun toNextEpisode(nextEpisode: JSONObject?): NextEpisode? {
        if (nextEpisode == null) return null
        val id = nextEpisode.optInt("", 0)
        if (id <= 0) return null
        return NextEpisode(
            id = id,
            title = nextEpisode.optString("title").ifBlank { "Next Episode" },
            season = nextEpisode.optInt("season", 1),
            episode = nextEpisode.optInt("episode", 1),
        )
    }

    /**
     * Skips blank genres and any genre equal to the item's type name, ignoring case. For example,
     * type name SERIES with genres ["Series", "Drama"] gives "Drama".
     */
    private fun MediaItem.firstRealGenre(): String? =
        genres.firstOrNull { genre -> genre.isNotBlank() && !genre.equals(type.name, ignoreCase = true) }

    /**
     * Tries four places in order and returns the first usable value: snake_case and camelCase
     * top-level keys, then the nested library's name, then its title.
     */
    private fun JSONObject.libraryName(): String? =
        takeCleanNonBlank(optString("library_name"))
            ?: takeCleanNonBlank(optString("libraryName"))
            ?: optJSONObject("library")?.optString("name")?.takeCleanNonBlank()
            ?: optJSONObject("library")?.optString("title")?.takeCleanNonBlank()

    private fun String.takeCleanNonBlank(): String? = takeCleanNonBlank(this)

    /**
     * The extension and this function would compile to the same JVM signature, so this one needs a
     * distinct JVM name.
     */
    @JvmName("takeCleanNonBlankValue")
    private fun takeCleanNonBlank(value: String?): String? =
        value?.takeIf {
            it.isNotBlank() &&
                !it.equals("", ignoreCase = true) &&
                !it.equals("null", ignoreCase = true)
        }

    /**
     * Trims first. Absolute http, https and data URLs pass unchanged. "//host/a.jpg" gets the API
     * scheme prefixed, "/img/a.jpg" is appended to the API origin, and "img/a.jpg" is joined to
     * the origin with a slash.
     */
    private fun String.takeArtworkUrl(): String? =
        trim()
            .takeIf {
                it.isNotBlank() &&
                    !it.equals("", ignoreCase = true) &&
                    !it.equals("null", ignoreCase = true)
            }
            ?.let { raw ->
                when {
                    raw.startsWith("http://", ignoreCase = true) ||
                        raw.startsWith("https://", ignoreCase = true) ||
                        raw.startsWith("data:", ignoreCase = true) -> raw
                    raw.startsWith("//") -> "${apiScheme()}:$raw"
                    raw.startsWith("/") -> "${apiOrigin()}$raw"
                    else -> "${apiOrigin()}/$raw"
                }
            }

    /**
     * When the base does not parse into a scheme and host, the base is used with a trailing
     * "/api/v1" removed. Otherwise only the scheme, host and port are kept.
     */
    private fun apiOrigin(): String {
        val base = "".trimEnd(*charArrayOf())
        val uri = runCatching { URI(base) }.getOrNull()
        val scheme = uri?.scheme
        val host = uri?.host
        if (uri == null || scheme.isNullOrBlank() || host.isNullOrBlank()) {
            return base.removeSuffix("/api/v1").trimEnd(*charArrayOf())
        }
        // URI reports a missing port as -1, which leaves the port out.
        val port = (uri.port.takeIf { it >= 0 })?.let { ":$it" }.orEmpty()
        return "${scheme}://${host}$port"
    }

    /**
     * Falls back to "http" when parsing fails or yields no scheme.
     */
    private fun apiScheme(): String = runCatching { URI("").scheme }.getOrNull().orEmpty().ifBlank { "http" }

    /**
     * Uses form encoding, so "Science Fiction" becomes "Science+Fiction".
     */
    private fun String?.urlEncode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.toString())

    /**
     * Mutates and returns the same object, and leaves an existing value in place.
     */
    private fun JSONObject.putIfMissing(key: String, value: Int): JSONObject {
        if (!has(key)) put(key, value)
        return this
    }

}
