/*
 * Fetches browse data from the VOD API client and maps the JSON it returns into models: libraries
 * with their categories, paged library items, grouped search results and the watch list; it also
 * adds and removes watch-list entries. Each public method builds a relative path with URL-encoded
 * query parameters, calls the client with the caller's access token, and maps the result with
 * private helpers and MediaItemMapper. Missing fields fall back to defaults instead of failing, so
 * absent arrays become empty lists and blank names get placeholder text. Nothing is kept between
 * calls.
 */
package com.prinolix.tv.data

import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.model.HomeRail
import com.prinolix.tv.model.LibraryBrowserData
import com.prinolix.tv.model.LibraryCategorySummary
import com.prinolix.tv.model.LibraryItemsPage
import com.prinolix.tv.model.LibrarySummary
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.SearchResults
import com.prinolix.tv.model.WatchListPage
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class BrowseRepository(
    private val apiClient: VodApiClient
) : BrowseDataSource {
    
    override suspend fun loadLibraries(accessToken: String): LibraryBrowserData {
        val response = apiClient.get("libraries", accessToken)
        // The payload is nested, with libraries under data.data and categories under
        // data.categories.
        val data = response.optJSONObject("data") ?: JSONObject()
        return LibraryBrowserData(
            libraries = toLibraries(data.optJSONArray("data")),
            categories = toCategories(data.optJSONArray("categories")),
            pinnedLibraryIds = data.optJSONArray("pinned_library_ids").toIntList(),
            navigationMode = data.optString("navigation_mode").ifBlank { "libraries" }
        )
    }

    override suspend fun loadLibraryItems(
        accessToken: String,
        libraryId: Int,
        query: String,
        content: String,
        sort: String,
        letter: String?,
        page: Int,
        perPage: Int
    ): LibraryItemsPage {
        // Content and sort are always sent, even when empty. Page and perPage are Ints, so they
        // need no encoding.
        val params = mutableListOf(
            "page=$page",
            "per_page=$perPage",
            "content=${urlEncode(content)}",
            "sort=${urlEncode(sort)}"
        )
        // Optional filters are left out entirely when blank, not sent as empty values.
        if (query.isNotBlank()) params += "q=${urlEncode(query)}"
        if (!letter.isNullOrBlank()) params += "letter=${urlEncode(letter)}"

        val response = apiClient.get(
            "libraries/$libraryId/items?${params.joinToString("&")}",
            accessToken
        )

        // Unlike the watch list, this endpoint returns its paging fields at the top level of the
        // response, next to data.
        val items = MediaItemMapper.fromArray(response.optJSONArray("data"), "Library")
        // The clamps keep the numbers consistent. For example, a reply with page 0 and total 2 but
        // five items becomes page 1 and total 5.
        return LibraryItemsPage(
            items = items,
            page = response.optInt("page", page).coerceAtLeast(1),
            pages = response.optInt("pages", 1).coerceAtLeast(1),
            total = response.optInt("total", items.size).coerceAtLeast(items.size)
        )
    }

    override suspend fun search(accessToken: String, query: String): SearchResults {
        val cleanQuery = query.trim()
        // A blank query returns early without a request and reports the query as empty.
        if (cleanQuery.isBlank()) return SearchResults("", emptyList())

        val response = apiClient.get("search?query=${urlEncode(cleanQuery)}", accessToken)
        val data = response.optJSONObject("data") ?: JSONObject()
        val rails = mutableListOf<HomeRail>()

        // Adds a rail only when the response section has items
        fun addRail(key: String, title: String) {
            // The rail title is also passed to the mapper as the items' source label.
            val items = MediaItemMapper.fromArray(data.optJSONArray(key), title)
            if (items.isNotEmpty()) rails.add(HomeRail(title, items))
        }

        // The call order fixes the rail order, and empty sections are skipped, so results with
        // only series give a single Series rail.
        addRail("top", "Top Results")
        addRail("films", "Films")
        addRail("series", "Series")
        addRail("episodes", "Episodes")
        addRail("people", "People")

        return SearchResults(cleanQuery, rails, toIntMap(data.optJSONObject("counts")))
    }

    override suspend fun loadWatchList(
        accessToken: String,
        query: String,
        page: Int
    ): WatchListPage {
        val params = mutableListOf("page=$page")
        // This endpoint names the filter "search", whereas library items use "q".
        if (query.isNotBlank()) params += "search=${urlEncode(query.trim())}"

        val response = apiClient.get("watch-list?${params.joinToString("&")}", accessToken)
        val data = response.optJSONObject("data") ?: JSONObject()
        // Watch-list items and their paging fields sit inside the data object, under videos, page,
        // pages and total.
        val items = MediaItemMapper.fromArray(data.optJSONArray("videos"), "Watch Later")

        return WatchListPage(
            items = items,
            page = data.optInt("page", page).coerceAtLeast(1),
            pages = data.optInt("pages", 1).coerceAtLeast(1),
            total = data.optInt("total", items.size).coerceAtLeast(items.size)
        )
    }

    /**
     * Adding posts the id in a JSON body, while removing puts the id in the path of a DELETE.
     */
    override suspend fun setWatchList(accessToken: String, videoId: Int, inWatchList: Boolean) {
        if (inWatchList) {
            apiClient.post("watch-list", JSONObject().put("video_id", videoId), accessToken)
        } else {
            apiClient.delete("watch-list/$videoId", accessToken)
        }
    }

    private fun toLibraries(array: JSONArray?): List<LibrarySummary> {
        if (array == null) return emptyList()

        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, so the output can be shorter than the
                // array.
                val item = array.optJSONObject(index) ?: continue
                val categoryNames = item.optJSONArray("categories").toCategoryNames()
                add(
                    LibrarySummary(
                        id = item.optInt("id", 0),
                        name = item.optString("name").ifBlank { "Library" },
                        categoryIds = item.optJSONArray("category_ids").toIntList(),
                        categoryNames = categoryNames,
                        isPinned = item.optBoolean("is_pinned", false)
                    )
                )
            }
        }
    }

    private fun toCategories(array: JSONArray?): List<LibraryCategorySummary> {
        if (array == null) return emptyList()

        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    LibraryCategorySummary(
                        id = item.optInt("id", 0),
                        name = item.optString("name").ifBlank { "Category" },
                        libraryIds = item.optJSONArray("library_ids").toIntList()
                    )
                )
            }
        }
    }

    private fun JSONArray?.toCategoryNames(): List<String> {
        if (this == null) return emptyList()

        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // Blank names are dropped, not replaced with a placeholder.
                item.optString("name")
                    .takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }
    }

    // Keeps only positive ids
    private fun JSONArray?.toIntList(): List<Int> {
        if (this == null) return emptyList()

        return buildList {
            for (index in 0 until length()) {
                // Entries that are not numbers read as 0 and are dropped along with negatives, so
                // [3, "x", -1, 7] gives [3, 7].
                val value = optInt(index, 0)
                if (value > 0) add(value)
            }
        }
    }

    private fun toIntMap(json: JSONObject?): Map<String, Int> {
        if (json == null) return emptyMap()

        // The linked map keeps keys in the order keys() returns them. A value that is not a number
        // is stored as 0.
        return linkedMapOf<String, Int>().apply {
            json.keys().asSequence().forEach { key ->
                put(key, json.optInt(key, 0))
            }
        }
    }

    private fun urlEncode(value: String): String {
        // Form-style encoding turns spaces into "+", so "star wars" is sent as "star+wars".
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }
}
