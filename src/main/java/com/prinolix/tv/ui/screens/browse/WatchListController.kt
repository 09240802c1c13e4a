/*
 * Keeps a Compose-observable Watch Later state and changes it through coroutines launched on the
 * given scope, which call the data source with the stored access token. Apart from load, every
 * public action returns at once unless the state is Ready. Each page fetch takes a new generation
 * number, and results or failures from older fetches are dropped. Saves and removals change the
 * shown list and total in place after the server call succeeds, without reloading.
 */
package com.prinolix.tv.ui.screens.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.prinolix.tv.data.BrowseDataSource
import com.prinolix.tv.model.MediaItem

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WatchListController(
    private val repository: BrowseDataSource,
    private val accessToken: String,
    private val scope: CoroutineScope,
) {
    // Incremented per page request so responses to superseded requests are ignored.
    private var pageGeneration = 0
    /**
     * Starts as Loading until the first page arrives. Only this class writes it.
     */
    var state: WatchListUiState by mutableStateOf(WatchListUiState.Loading)
        private set

    fun load(force: Boolean = false) {
        // Without force, a loaded list is kept. With force, the list is replaced by Loading and
        // refetched from page 1 with an empty query.
        if (!force && state is WatchListUiState.Ready) return
        state = WatchListUiState.Loading
        requestPage(query = "", page = 1, append = false)
    }

    fun updateQuery(query: String) {
        val current = state as? WatchListUiState.Ready ?: return
        // Only edits the text, cut to 200 characters. No fetch happens until submitQuery.
        state = current.copy(query = query.take(200), errorMessage = null, infoMessage = null)
    }

    fun submitQuery() {
        val current = state as? WatchListUiState.Ready ?: return
        // The old results are cleared first, so they are not shown under the new query while page
        // 1 loads.
        state = current.copy(items = emptyList(), page = 1, pages = 1, isLoading = true, errorMessage = null, infoMessage = null)
        requestPage(query = current.query, page = 1, append = false)
    }

    fun clearQuery() {
        val current = state as? WatchListUiState.Ready ?: return
        state = current.copy(query = "", items = emptyList(), page = 1, pages = 1, isLoading = true, errorMessage = null, infoMessage = null)
        requestPage(query = "", page = 1, append = false)
    }

    fun loadNextPage() {
        val current = state as? WatchListUiState.Ready ?: return
        if (!current.canLoadMore) return
        state = current.copy(isLoading = true, errorMessage = null, infoMessage = null)
        // The next page uses the query now held in state. Its items are appended when the fetch
        // returns.
        requestPage(query = current.query, page = current.page + 1, append = true)
    }

    fun save(item: MediaItem) {
        // The data source takes an Int id, so a non-numeric id cannot be saved. The error is shown
        // only if the state is Ready.
        val videoId = item.id.toIntOrNull() ?: run {
            setTransientError("This title cannot be saved from the TV app yet.")
            return
        }
        scope.launch {
            runCatching { repository.setWatchList(accessToken, videoId, inWatchList = true) }
                .onSuccess {
                    // If the state left Ready while the call ran, the saved title is not added to
                    // the list.
                    val current = state as? WatchListUiState.Ready ?: return@onSuccess
                    // The saved title goes first. distinctBy keeps the first match, so a title
                    // already listed moves to the front.
                    val items = (listOf(item) + current.items).distinctBy(MediaItem::id)
                    // Total rises by one only when the title was not listed yet, and stays at least
                    // the item count; 5 total with 5 items becomes 6 after a save.
                    state = current.copy(items = items, total = max(current.total + items.size - current.items.size, items.size), infoMessage = "Saved to Watch Later.", errorMessage = null)
                }
                .onFailure { error -> setTransientError(error.userMessage("Could not save this title.")) }
        }
    }

    fun remove(item: MediaItem) {
        // Unlike save, a non-numeric id is ignored with no message.
        val videoId = item.id.toIntOrNull() ?: return
        scope.launch {
            runCatching { repository.setWatchList(accessToken, videoId, inWatchList = false) }
                .onSuccess {
                    val current = state as? WatchListUiState.Ready ?: return@onSuccess
                    val items = current.items.filterNot { it.id == item.id }
                    // The total drops by one but never below the remaining count. For example,
                    // total 10 becomes 9, while total 3 with 3 items and no match stays 3.
                    state = current.copy(items = items, total = (current.total - 1).coerceAtLeast(items.size), infoMessage = "Removed from Watch Later.", errorMessage = null)
                }
                .onFailure { error -> setTransientError(error.userMessage("Could not remove this title.")) }
        }
    }

    private fun requestPage(query: String, page: Int, append: Boolean) {
        // The number is taken before launching, so a later request makes this one stale.
        val request = ++pageGeneration
        scope.launch {
            runCatching { repository.loadWatchList(accessToken, query, page) }
                .onSuccess { loaded ->
                    if (request != pageGeneration) return@onSuccess
                    val current = state as? WatchListUiState.Ready
                    // A response for a query other than the one now shown is dropped, even if it
                    // is the latest request, and the list stops loading.
                    if (current != null && current.query != query) {
                        state = current.copy(isLoading = false)
                        return@onSuccess
                    }
                    // Appending concatenates without removing duplicates. Otherwise page 1
                    // replaces the list.
                    val items = if (append && current != null) current.items + loaded.items else loaded.items
                    state = WatchListUiState.Ready(items = items, query = query, page = loaded.page, pages = loaded.pages, total = loaded.total, isLoading = false)
                }
                .onFailure { error ->
                    if (request != pageGeneration) return@onFailure
                    // A failure while Ready keeps the list and adds an error. Before the first
                    // load, the state becomes Error with a different fallback message.
                    state = (state as? WatchListUiState.Ready)
                        ?.copy(isLoading = false, errorMessage = error.userMessage("Watch Later could not be loaded."))
                        ?: WatchListUiState.Error(error.userMessage("Watch Later is unavailable."))
                }
        }
    }

    /**
     * Does nothing unless the state is Ready, so the message is lost in other states.
     */
    private fun setTransientError(message: String) = updateReady { it.copy(isLoading = false, errorMessage = message, infoMessage = null) }

    private fun updateReady(transform: (WatchListUiState.Ready) -> WatchListUiState.Ready) {
        (state as? WatchListUiState.Ready)?.let { state = transform(it) }
    }

    /**
     * The fallback is used when the exception has no message or only a blank one.
     */
    private fun Throwable.userMessage(fallback: String) = message?.takeIf(String::isNotBlank) ?: fallback

}
