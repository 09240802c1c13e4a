/*
 * Fetches the "home" endpoint with an optional access token and turns its "data" object into a
 * HomeDashboard of titled rails plus a hero item. Each JSON array is mapped through
 * MediaItemMapper with a per-section label. Empty rails are dropped, and the hero falls back to
 * the first item of the first remaining rail.
 */
package com.prinolix.tv.data

import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.model.HomeDashboard
import com.prinolix.tv.model.HomeRail
import com.prinolix.tv.model.MediaItem
import org.json.JSONArray
import org.json.JSONObject

class HomeRepository(
    private val apiClient: VodApiClient,
) {
    suspend fun loadHome(accessToken: String?): HomeDashboard {
        val root = apiClient.get("home", accessToken)
        // A missing "data" object is replaced by an empty one, so the optJSONArray calls below
        // return null instead of failing.
        val data = root.optJSONObject("data") ?: JSONObject()
        val continueWatching = data.optJSONArray("continue_watching").toMediaItems("Resume Watching")
        // An absent or zero-length "recently_added" array becomes null before mapping. Whenever
        // the mapped list is empty, "recent_movies" is used instead, under the same label.
        val recentAdded = data.optJSONArray("recently_added")
            ?.takeIf { !it.isNullOrEmpty() }
            .toMediaItems("Recently Added")
            .ifEmpty { data.optJSONArray("recent_movies").toMediaItems("Recently Added") }
        val recentShows = data.optJSONArray("recent_shows").toMediaItems("Recent Shows")
        val trending = data.optJSONArray("trending").toMediaItems("Trending")
        val topRated = data.optJSONArray("top_rated").toMediaItems("Top Rated")
        val newEpisodes = data.optJSONArray("new_episodes").toMediaItems("New Episodes")
        val nextUp = data.optJSONArray("next_up").toMediaItems("Next Up")

        val rails = buildList {
            // Resume items are placed before next-up items in one rail, which is dropped only if
            // both lists are empty.
            addRail("Continue Watching", continueWatching + nextUp)
            addRail("Recently Added", recentAdded)
            addRail("Recent Shows", recentShows)
            addRail("Trending Now", trending)
            addRail("Top Rated", topRated)
            addRail("New Episodes", newEpisodes)
        }

        // Explicit hero first; otherwise the first item of the first non-empty rail.
        val hero = data.optJSONObject("hero")
            ?.let { heroJson ->
                val isWatching = continueWatching.any { item -> item.id == heroJson.optString("id") }
                // If the mapper returns null for the hero JSON, the elvis below still falls back
                // to the rails.
                heroJson.toMediaItem(if (isWatching) "Resume Watching" else "Featured")
            }
            ?: rails.firstNotNullOfOrNull { rail -> rail.items.firstOrNull() }

        return HomeDashboard(hero = hero, rows = rails)
    }

    /**
     * Skipping empty lists keeps every row non-empty.
     */
    private fun MutableList<HomeRail>.addRail(title: String, items: List<MediaItem>) {
        if (items.isNotEmpty()) {
            add(HomeRail(title = title, items = items))
        }
    }

    private fun JSONArray?.toMediaItems(label: String): List<MediaItem> =
        MediaItemMapper.fromArray(this, label)

    private fun JSONObject.toMediaItem(label: String): MediaItem? =
        MediaItemMapper.fromJson(this, label)

    private fun JSONArray?.isNullOrEmpty(): Boolean = this == null || length() == 0
}
