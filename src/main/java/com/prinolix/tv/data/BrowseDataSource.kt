/*
 * Declares the suspend calls for browsing libraries, their item pages, the watch list and search,
 * and for adding or removing a watch-list entry; each call takes the caller's access token.
 */
package com.prinolix.tv.data

import com.prinolix.tv.model.LibraryBrowserData
import com.prinolix.tv.model.LibraryItemsPage
import com.prinolix.tv.model.SearchResults
import com.prinolix.tv.model.WatchListPage
import java.io.UnsupportedEncodingException
import org.json.JSONException

interface BrowseDataSource {
    suspend fun loadLibraries(accessToken: String): LibraryBrowserData

    /**
     * The defaults request the first page of 48 items, with all content, sorted by recent, no
     * letter filter and an empty query.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun loadLibraryItems(
        accessToken: String,
        libraryId: Int,
        query: String = "",
        content: String = "all",
        sort: String = "recent",
        letter: String? = null,
        page: Int = 1,
        perPage: Int = 48,
    ): LibraryItemsPage

    @Throws(UnsupportedEncodingException::class)
    suspend fun loadWatchList(accessToken: String, query: String = "", page: Int = 1): WatchListPage

    @Throws(UnsupportedEncodingException::class)
    suspend fun search(accessToken: String, query: String): SearchResults

    @Throws(JSONException::class)
    suspend fun setWatchList(accessToken: String, videoId: Int, inWatchList: Boolean)
}
