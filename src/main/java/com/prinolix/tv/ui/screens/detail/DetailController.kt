/*
 * Drives a detail screen's UI state. open() sets Loading, then a coroutine fetches a video,
 * series, person or genre detail from the repository and publishes a Ready or Error state. Each
 * later action (more episodes, Watch Later, rating) reads the current Ready state, writes an
 * in-progress change at once, and then calls the repository in a coroutine. When the call returns,
 * the coroutine re-reads state and writes only if the same kind of detail with the same numeric id
 * is still shown. State is Compose snapshot state, so each write triggers recomposition.
 */
package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prinolix.tv.data.DetailRepository
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.SeriesDetail
import com.prinolix.tv.model.VideoDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DetailController(
    private val repository: DetailRepository,
    private val accessToken: String,
    private val scope: CoroutineScope,
) {
    /**
     * Only this controller writes state. It stays Empty until the first open().
     */
    var state by mutableStateOf<DetailUiState>(DetailUiState.Empty)
        private set
    /**
     * Each open() increments this counter. A load's result is applied only if no later open() has
     * run since.
     */
    private var openGeneration = 0

    fun open(route: DetailRoute) {
        // For example, open(A) takes generation 1 and open(B) takes 2. If A's load finishes after
        // B started, 1 != 2, so A's result is dropped.
        val generation = ++openGeneration
        state = DetailUiState.Loading(route)
        scope.launch {
            // Any exception from the repository becomes an Error state that keeps the route. A
            // null or blank message falls back to fixed text.
            val next = runCatching {
                when (route) {
                    is DetailRoute.Video -> DetailUiState.VideoReady(repository.loadVideo(accessToken, route.id))
                    is DetailRoute.Series -> DetailUiState.SeriesReady(repository.loadSeries(accessToken, route.id))
                    is DetailRoute.Person -> DetailUiState.PersonReady(repository.loadPerson(accessToken, route.id))
                    is DetailRoute.Genre -> DetailUiState.GenreReady(repository.loadGenre(accessToken, route.name))
                }
            }.getOrElse { throwable ->
                DetailUiState.Error(route, throwable.message?.takeIf { it.isNotBlank() } ?: "Details are unavailable.")
            }
            // Ignore results of an open() that a newer open() has superseded.
            if (generation == openGeneration) state = next
        }
    }

    /**
     * Requests the page after detail.page and appends its episodes. It returns without doing
     * anything if state is not SeriesReady, the id is not numeric, canLoadMore is false, or a load
     * is already running.
     */
    fun loadMoreEpisodes() {
        val current = state as? DetailUiState.SeriesReady ?: return
        val seriesId = current.detail.item.id.toIntOrNull() ?: return
        if (!current.detail.canLoadMore || current.loadingMore) return
        // loadingMore is set before the coroutine starts, so the guard above blocks a second tap
        // until this load ends.
        state = current.copy(loadingMore = true)
        scope.launch {
            try {
                val page = repository.loadMoreSeriesEpisodes(accessToken, seriesId, current.detail.page + 1)
                // Uses the latest state rather than current, so changes made in the meantime, such
                // as a rating message, are kept. The returned page and pages replace the counters,
                // so after page 2 of 3 the request is for page 3.
                val latest = state as? DetailUiState.SeriesReady ?: return@launch
                if (latest.detail.item.id.toIntOrNull() != seriesId) return@launch
                state = latest.copy(
                    detail = latest.detail.copy(
                        episodes = latest.detail.episodes + page.items,
                        page = page.page,
                        pages = page.pages,
                    ),
                    loadingMore = false,
                )
            } catch (error: Throwable) {
                // On failure, episodes and page stay unchanged. Clearing loadingMore lets the user
                // try again.
                val latest = state as? DetailUiState.SeriesReady ?: return@launch
                if (latest.detail.item.id.toIntOrNull() != seriesId) return@launch
                state = latest.copy(
                    detail = latest.detail.copy(actionMessage = error.message?.takeIf { it.isNotBlank() } ?: "Could not load more episodes."),
                    loadingMore = false,
                )
            }
        }
    }

    /**
     * Flips inWatchList from the value shown when called and shows a progress message straight
     * away.
     */
    fun toggleWatchList() {
        val current = state as? DetailUiState.VideoReady ?: return
        val videoId = current.detail.item.id.toIntOrNull() ?: return
        val next = !current.detail.inWatchList
        state = current.copy(detail = current.detail.withAction("Updating Watch Later..."))
        scope.launch {
            try {
                // The value the repository returns, not next, becomes inWatchList, so the screen
                // shows what was actually saved.
                val saved = repository.setWatchList(accessToken, videoId, next)
                val latest = state as? DetailUiState.VideoReady ?: return@launch
                if (latest.detail.item.id.toIntOrNull() != videoId) return@launch
                state = latest.copy(detail = latest.detail.copy(inWatchList = saved, actionMessage = if (saved) "Added to Watch Later." else "Removed from Watch Later."))
            } catch (error: Throwable) {
                // On failure, inWatchList keeps its previous value and only the message changes.
                val latest = state as? DetailUiState.VideoReady ?: return@launch
                if (latest.detail.item.id.toIntOrNull() != videoId) return@launch
                state = latest.copy(detail = latest.detail.copy(actionMessage = error.message?.takeIf { it.isNotBlank() } ?: "Watch Later update failed."))
            }
        }
    }

    /**
     * Works only when a video or series detail with a numeric id is shown; any other state returns
     * before launching anything. The chosen type and id pair is used both for the request and for
     * matching the result afterwards.
     */
    fun rateCurrent(rating: Int) {
        val (type, id) = when (val current = state) {
            is DetailUiState.VideoReady -> {
                current.detail.item.id.toIntOrNull()?.let { videoId ->
                    state = current.copy(detail = current.detail.withRating("Saving rating..."))
                    "video" to videoId
                } ?: return
            }

            is DetailUiState.SeriesReady -> {
                current.detail.item.id.toIntOrNull()?.let { seriesId ->
                    state = current.copy(detail = current.detail.withRating("Saving rating..."))
                    "series" to seriesId
                } ?: return
            }

            else -> return
        }
        scope.launch {
            // Out-of-range ratings are clamped before sending, 0 becomes 1 and 9 becomes 5, and
            // the success text shows the value sent.
            val sent = rating.coerceIn(1, 5)
            // A success or a thrown error both end up as message text, shown through
            // ratingMessage.
            val message = runCatching { repository.setRating(accessToken, type, id, sent) }
                .map { "Rated $sent/5." }
                .getOrElse { it.message?.takeIf(String::isNotBlank) ?: "Rating failed." }
            // Only the Video or Series detail whose type and id match the rated one gets the
            // message, so a video and a series sharing a number are told apart.
            when (val latest = state) {
                is DetailUiState.VideoReady -> if (type == "video" && latest.detail.item.id.toIntOrNull() == id) state = latest.copy(detail = latest.detail.withRating(message))
                is DetailUiState.SeriesReady -> if (type == "series" && latest.detail.item.id.toIntOrNull() == id) state = latest.copy(detail = latest.detail.withRating(message))
                else -> Unit
            }
        }
    }

    /**
     * These helpers copy a detail with only its rating or action message replaced.
     */
    private fun VideoDetail.withRating(message: String): VideoDetail = copy(ratingMessage = message)

    private fun SeriesDetail.withRating(message: String): SeriesDetail = copy(ratingMessage = message)

    private fun VideoDetail.withAction(message: String): VideoDetail = copy(actionMessage = message)
}
