/*
 * Drives the library browse screen: it fetches the library list, selects a library and loads pages
 * of its items from a BrowseDataSource into one Compose-observable LibraryUiState. load fetches
 * the libraries and then their first page. Library, category, letter, type and sort changes,
 * submitted queries and next-page calls all go through requestPage, which replaces or appends
 * items. Two counters, loadGeneration and pageGeneration, tag each coroutine so only the newest
 * request may write state, and a result is also dropped when the visible filters no longer equal
 * the ones it was requested with. openLibrary can arrive before data exists, so it leaves a
 * pending id, query and focus flag that load consumes.
 */
package com.prinolix.tv.ui.screens.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prinolix.tv.data.BrowseDataSource
import com.prinolix.tv.model.LibraryBrowserData
import com.prinolix.tv.model.LibraryCategorySummary
import com.prinolix.tv.model.LibrarySummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every repository call sends accessToken, and every fetch runs in scope, so cancelling that scope
 * also cancels the state writes that would follow it.
 */
class LibraryController(
    private val repository: BrowseDataSource,
    private val accessToken: String,
    private val scope: CoroutineScope
) {
    /**
     * Each write replaces the whole immutable value, so Compose recomposes on every change.
     */
    var state by mutableStateOf<LibraryUiState>(LibraryUiState.Loading)
        private set
    /**
     * Counts load calls that passed the guards; a load coroutine writes only while its number is
     * still the latest.
     */
    private var loadGeneration = 0
    /**
     * Incremented by both load and requestPage, so a reload or any newer page request makes every
     * older page result stale.
     */
    private var pageGeneration = 0
    /**
     * Set by openLibrary and never cleared, so every later forced reload reopens the same library.
     */
    private var pendingLibraryId: Int? = null
    private var pendingLibraryQuery: String? = null
    /**
     * True only while a load started by openLibrary is outstanding; reset once its first page or
     * its error arrives.
     */
    private var pendingGridFocusRequest = false

    fun load(force: Boolean = false) {
        // Without force, a Ready state is kept.
        if (!force && state is LibraryUiState.Ready) return
        // A Loading state after an earlier load call means a fetch is already running. The initial
        // Loading, with loadGeneration still 0, passes and starts the first load.
        if (!force && state is LibraryUiState.Loading && loadGeneration > 0) return

        val generation = ++loadGeneration
        // A reload supersedes every page request still running, and its own first page takes
        // this page generation.
        val itemGeneration = ++pageGeneration
        state = LibraryUiState.Loading
        scope.launch {
            try {
                val data = repository.loadLibraries(accessToken)
                // Falls back to defaultLibrary, so a library is always chosen even when the
                // pending id and query match nothing.
                val initialLibrary = findLibrary(data, pendingLibraryId, pendingLibraryQuery) ?: defaultLibrary(data)
                // A newer load has started in the meantime; drop this result.
                if (generation != loadGeneration) return@launch

                // Published before the first page arrives, so the library list shows while the
                // grid is still loading.
                state = LibraryUiState.Ready(
                    data = data,
                    selectedLibrary = initialLibrary,
                    isLoading = true
                )
                // Requested with the All type filter, Recent sort and no letter, which the
                // matchesRequest check below compares with the visible state.
                val firstPage = repository.loadLibraryItems(
                    accessToken = accessToken,
                    libraryId = initialLibrary.id,
                    content = LibraryTypeFilter.All.apiValue,
                    sort = LibrarySort.Recent.apiValue,
                    letter = null
                )
                // Both counters are checked because a page request made after Ready was published,
                // such as selectLibrary, increments only pageGeneration.
                if (generation != loadGeneration || itemGeneration != pageGeneration) return@launch
                val readyState = state as? LibraryUiState.Ready ?: return@launch
                // The query is checked against "" because updateQuery can change the query without
                // issuing a request. If the user typed while the first page was loading, this page
                // is discarded and the grid stops loading.
                if (!readyState.matchesRequest(initialLibrary.id, "", LibraryTypeFilter.All, LibrarySort.Recent, null)) {
                    state = readyState.copy(isLoading = false)
                    return@launch
                }
                // Example: openLibrary called before data existed sets the flag; a non-empty first
                // page then gives focusRequestKey 1, an empty one gives 0.
                val focusRequest = pendingGridFocusRequest && firstPage.items.isNotEmpty()
                pendingGridFocusRequest = false
                state = readyState.copy(
                    items = firstPage.items,
                    page = firstPage.page,
                    pages = firstPage.pages,
                    total = firstPage.total,
                    focusRequestKey = if (focusRequest) 1 else 0,
                    isLoading = false,
                    errorMessage = null
                )
            } catch (ex: Throwable) {
                // If loadLibraries itself failed, state is still Loading and becomes Error; if
                // only the first page failed, the Ready state keeps its libraries and shows the
                // message.
                if (generation != loadGeneration || itemGeneration != pageGeneration) return@launch
                pendingGridFocusRequest = false
                val current = state as? LibraryUiState.Ready
                state = if (current != null) {
                    current.copy(isLoading = false, errorMessage = ex.cleanMessage("This library could not be loaded."))
                } else {
                    LibraryUiState.Error(ex.cleanMessage("Libraries are unavailable."))
                }
            }
        }
    }

    /**
     * The pending id and query are stored on both paths. When data is Ready and no library
     * matches, nothing else changes.
     */
    fun openLibrary(libraryId: Int?, libraryQuery: String) {
        pendingLibraryId = libraryId
        pendingLibraryQuery = libraryQuery
        val readyState = state as? LibraryUiState.Ready
        if (readyState == null) {
            pendingGridFocusRequest = true
            // Forcing increments both counters, so any load or page fetch still running is
            // discarded.
            load(force = true)
        } else {
            pendingGridFocusRequest = false
            val selected = findLibrary(readyState.data, libraryId, libraryQuery) ?: return
            selectLibrary(selected, requestGridFocus = true)
        }
    }

    /**
     * Selects the first library whose id belongs to the category; a null category or one with no
     * matching library selects defaultLibrary. Query, type filter and sort are kept, while the
     * letter is cleared.
     */
    fun selectCategory(category: LibraryCategorySummary?) {
        val readyState = state as? LibraryUiState.Ready ?: return
        val selectedLibrary = category
            ?.let { selected ->
                readyState.data.libraries.firstOrNull { it.id in selected.libraryIds }
            } ?: defaultLibrary(readyState.data)
        requestPage(
            nextState = readyState.copy(
                selectedLibrary = selectedLibrary,
                selectedCategory = category,
                selectedLetter = null,
                viewMode = LibraryViewMode.Categories,
                items = emptyList(),
                page = 1,
                pages = 1,
                total = 0
            ),
            page = 1
        )
    }

    /**
     * The current category survives only if it contains the new library.
     */
    fun selectLibrary(library: LibrarySummary, requestGridFocus: Boolean = false) {
        val readyState = state as? LibraryUiState.Ready ?: return
        requestPage(
            nextState = readyState.copy(
                selectedLibrary = library,
                selectedCategory = readyState.selectedCategory?.takeIf { library.id in it.libraryIds },
                selectedLetter = null,
                viewMode = LibraryViewMode.Library,
                items = emptyList(),
                page = 1,
                pages = 1,
                total = 0
            ),
            page = 1,
            requestGridFocus = requestGridFocus
        )
    }

    /**
     * Only switches the presentation; no items are fetched.
     */
    fun setViewMode(mode: LibraryViewMode) {
        val readyState = state as? LibraryUiState.Ready ?: return
        if (readyState.viewMode == mode) return
        state = readyState.copy(viewMode = mode)
    }

    /**
     * Setting a letter forces Title sort; clearing it leaves the sort as it was. Example: " b"
     * becomes "B", while "ab" normalizes to null and acts as a clear.
     */
    fun setLetterFilter(letter: String?) {
        val readyState = state as? LibraryUiState.Ready ?: return
        val normalizedLetter = normalizeLetter(letter)
        // Equal letters after normalization skip the refetch.
        if (readyState.selectedLetter == normalizedLetter) return

        requestPage(
            nextState = readyState.copy(
                sort = if (normalizedLetter != null) LibrarySort.Title else readyState.sort,
                selectedLetter = normalizedLetter,
                items = emptyList(),
                page = 1,
                pages = 1,
                total = 0
            ),
            page = 1,
            requestGridFocus = true
        )
    }

    fun clearLetterFilter() {
        setLetterFilter(null)
    }

    /**
     * Stores at most 200 characters and fetches nothing; a page still in flight is then discarded
     * by matchesRequest because the query differs.
     */
    fun updateQuery(query: String) {
        val readyState = state as? LibraryUiState.Ready ?: return
        state = readyState.copy(query = query.take(200))
    }

    fun submitQuery() {
        val readyState = state as? LibraryUiState.Ready ?: return
        // Always refetches page 1, even when the query has not changed.
        requestPage(readyState.copy(items = emptyList(), page = 1, pages = 1, total = 0), page = 1)
    }

    fun clearQuery() {
        val readyState = state as? LibraryUiState.Ready ?: return
        if (readyState.query.isBlank()) return
        requestPage(readyState.copy(query = "", items = emptyList(), page = 1, pages = 1, total = 0), page = 1)
    }

    fun setTypeFilter(filter: LibraryTypeFilter) {
        val readyState = state as? LibraryUiState.Ready ?: return
        if (readyState.typeFilter == filter) return
        requestPage(readyState.copy(typeFilter = filter, items = emptyList(), page = 1, pages = 1, total = 0), page = 1)
    }

    fun setSort(sort: LibrarySort) {
        val readyState = state as? LibraryUiState.Ready ?: return
        if (readyState.sort == sort) return
        requestPage(readyState.copy(sort = sort, items = emptyList(), page = 1, pages = 1, total = 0), page = 1)
    }

    /**
     * Keeps the current items and requests page + 1 with append; a filter change made meanwhile
     * increments pageGeneration and discards the appended result.
     */
    fun loadNextPage() {
        val readyState = state as? LibraryUiState.Ready ?: return
        if (!readyState.canLoadMore) return
        requestPage(readyState, readyState.page + 1, append = true)
    }

    /**
     * Publishes nextState at once with isLoading set and the old error cleared, so page-1 requests
     * blank the grid before the fetch.
     */
    private fun requestPage(
        nextState: LibraryUiState.Ready,
        page: Int,
        append: Boolean = false,
        requestGridFocus: Boolean = false
    ) {
        val generation = ++pageGeneration
        state = nextState.copy(isLoading = true, errorMessage = null)
        scope.launch {
            try {
                val pageResult = repository.loadLibraryItems(
                    accessToken = accessToken,
                    libraryId = nextState.selectedLibrary.id,
                    query = nextState.query,
                    content = nextState.typeFilter.apiValue,
                    sort = nextState.sort.apiValue,
                    page = page,
                    letter = nextState.selectedLetter
                )
                // Ignore responses superseded by a newer page request.
                if (generation != pageGeneration) return@launch
                val currentState = state as? LibraryUiState.Ready ?: return@launch
                // The state can change while the fetch runs, for example through updateQuery. The
                // result is applied only if the visible filters still equal the ones requested;
                // otherwise it is dropped and the grid stops loading.
                if (!currentState.matchesRequest(
                        nextState.selectedLibrary.id,
                        nextState.query,
                        nextState.typeFilter,
                        nextState.sort,
                        nextState.selectedLetter
                    )
                ) {
                    state = currentState.copy(isLoading = false)
                    return@launch
                }
                // Example: 40 items on screen plus a 20-item page 3 give 60; page-1 requests
                // replace the list.
                val mergedItems = if (append) currentState.items + pageResult.items else pageResult.items
                // The key is incremented rather than set, so each focus request is a new value the
                // UI can react to, for example 3 becoming 4.
                val focusRequest = requestGridFocus && mergedItems.isNotEmpty()
                state = currentState.copy(
                    items = mergedItems,
                    page = pageResult.page,
                    pages = pageResult.pages,
                    total = pageResult.total,
                    focusRequestKey = if (focusRequest) currentState.focusRequestKey + 1 else currentState.focusRequestKey,
                    isLoading = false,
                    errorMessage = null
                )
            } catch (ex: Throwable) {
                // Only the newest request reports an error; an older failure is dropped silently.
                if (generation != pageGeneration) return@launch
                val currentState = state as? LibraryUiState.Ready
                state = if (currentState != null) {
                    currentState.copy(isLoading = false, errorMessage = ex.cleanMessage("This library could not be loaded."))
                } else {
                    LibraryUiState.Error(ex.cleanMessage("Libraries are unavailable."))
                }
            }
        }
    }

    /**
     * Prefers a library flagged pinned or listed in pinnedLibraryIds, then the first library. An
     * empty list yields a synthetic id 0 entry so a selection still exists.
     */
    private fun defaultLibrary(data: LibraryBrowserData): LibrarySummary {
        return data.libraries.firstOrNull { it.isPinned || it.id in data.pinnedLibraryIds }
            ?: data.libraries.firstOrNull()
            ?: LibrarySummary(id = 0, name = "All Content")
    }

    /**
     * An id match wins; otherwise the query key is matched exactly, then as part of a library
     * name, then with a library name inside it. A null or blank key returns null.
     */
    private fun findLibrary(data: LibraryBrowserData, id: Int?, query: String?): LibrarySummary? {
        id?.let { targetId ->
            data.libraries.firstOrNull { it.id == targetId }?.let { return it }
        }
        val targetKey = query?.libraryKey()?.takeIf { it.isNotBlank() } ?: return null
        return data.libraries.firstOrNull { it.name.libraryKey() == targetKey }
            ?: data.libraries.firstOrNull { it.name.libraryKey().contains(targetKey) }
            ?: data.libraries.firstOrNull { targetKey.contains(it.name.libraryKey()) }
    }

    /**
     * Example: "Kids & Family" becomes "KIDSANDFAMILY", so spacing, case and ampersands do not
     * affect matching.
     */
    private fun String.libraryKey(): String {
        return uppercase()
            .replace("&", "AND")
            .filter { it.isLetterOrDigit() }
    }

    /**
     * Accepts "#" or a single letter A to Z after trimming and uppercasing; anything else,
     * including accented letters, means no letter filter.
     */
    private fun normalizeLetter(letter: String?): String? {
        val value = letter?.trim()?.uppercase() ?: return null
        return when {
            value.isBlank() -> null
            value == "#" -> value
            value.length == 1 && value[0] in 'A'..'Z' -> value
            else -> null
        }
    }

    /**
     * Compares only the fields sent to loadLibraryItems; category, view mode and page are not part
     * of the match.
     */
    private fun LibraryUiState.Ready.matchesRequest(
        libraryId: Int,
        query: String,
        typeFilter: LibraryTypeFilter,
        sort: LibrarySort,
        letter: String?
    ): Boolean {
        return selectedLibrary.id == libraryId &&
            this.query == query &&
            this.typeFilter == typeFilter &&
            this.sort == sort &&
            selectedLetter == letter
    }

    /**
     * A null or blank exception message is replaced by the fallback text.
     */
    private fun Throwable.cleanMessage(fallback: String): String {
        return message?.takeIf { it.isNotBlank() } ?: fallback
    }
}
