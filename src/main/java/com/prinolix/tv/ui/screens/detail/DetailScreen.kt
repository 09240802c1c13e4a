/*
 * Draws one detail page from the DetailController's current state: a spinner, an error with Retry,
 * or the content for a video, series, genre or person. The video and series pages share
 * DetailHero, RatingRow and the rails from DetailSections, while genre and person pages use a
 * small PageHeader. Each action goes out through the caller's callbacks or a controller method
 * such as toggleWatchList, rateCurrent or loadMoreEpisodes. rememberPageFocus ties first focus to
 * the page's route, so focus jumps to the first action only when a different page is shown.
 */
package com.prinolix.tv.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.R
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.PlaybackRoute
import com.prinolix.tv.model.SeriesDetail
import com.prinolix.tv.model.TvUiPreferences
import com.prinolix.tv.model.VideoDetail
import com.prinolix.tv.ui.components.ProgressStrip
import com.prinolix.tv.ui.components.RailCardStyle
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.components.VodErrorState
import com.prinolix.tv.ui.components.VodLoadingState
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/**
 * Renders the controller's state for the route the shell opened. The screen never navigates by
 * itself: items, routes, playback and Back all go out through the callbacks.
 */
@Composable
fun DetailScreen(
    controller: DetailController,
    uiPreferences: TvUiPreferences,
    onMediaSelected: (MediaItem) -> Unit,
    onOpenRoute: (DetailRoute) -> Unit,
    onPlay: (PlaybackRoute) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One scrolling column rather than a lazy one, so the header is never disposed and its focus
    // effect runs once per opened page; only the rails inside are lazy.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The state is read on each composition. Each case below fills the same scrolling column,
        // so every page shares the bottom padding and the 18dp gap between blocks.
        when (val state = controller.state) {
            // Empty is drawn like Loading, and the fixed 320dp box keeps the spinner at the same
            // spot for both.
            DetailUiState.Empty, is DetailUiState.Loading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp),
                contentAlignment = Alignment.Center,
            ) {
                VodLoadingState(label = "Loading details")
            }

            is DetailUiState.Error -> Column(Modifier.padding(start = VodSpacing.pageHorizontal, top = 76.dp)) {
                // The controller's message becomes the body text, in a box capped at 900dp wide.
                VodErrorState(title = "Details Unavailable", body = state.message, modifier = Modifier.width(900.dp))
                Spacer(Modifier.height(12.dp))
                // Retry takes first focus through a requester keyed on the failed route, so an
                // error for a different route moves focus to Retry again.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retry reopens the same route, which takes a new generation in the controller.
                    VodButton("Retry", Modifier.focusRequester(rememberPageFocus(state.route)), onClick = { controller.open(state.route) })
                    VodButton("Back", style = VodButtonStyle.Ghost, onClick = onBack)
                }
            }

            is DetailUiState.VideoReady -> VideoDetailContent(state.detail, controller, uiPreferences, onMediaSelected, onOpenRoute, onPlay, onBack)
            is DetailUiState.SeriesReady -> SeriesDetailContent(state, controller, uiPreferences, onMediaSelected, onOpenRoute, onPlay, onBack)
            is DetailUiState.GenreReady -> {
                // Genre pages are keyed by name, the same value the route carries, so Back takes
                // focus once per genre. Each row becomes its own poster rail, and DetailSection
                // drops empty rows.
                PageHeader(eyebrow = "Genre", title = state.detail.name, pageKey = DetailRoute.Genre(state.detail.name), onBack = onBack)
                state.detail.rows.forEach { row ->
                    DetailSection(DetailGridSection(row.title, row.items), uiPreferences, RailCardStyle.Poster, onMediaSelected)
                }
            }

            is DetailUiState.PersonReady -> {
                // A person without a role gets the eyebrow Person, and the page key is built from
                // the person's id.
                PageHeader(eyebrow = state.detail.role ?: "Person", title = state.detail.name, pageKey = DetailRoute.Person(state.detail.id), onBack = onBack)
                // All appearances go into one poster rail titled Appearances; with none, only the
                // header shows.
                DetailSection(DetailGridSection("Appearances", state.detail.appearances), uiPreferences, RailCardStyle.Poster, onMediaSelected)
            }
        }
    }
}

/**
 * Video page: the hero holds Play, the Watch Later toggle, an optional Open Series, Back,
 * messages, rating and info lines, and the credit, episode and related rails follow below it. Play
 * takes first focus, keyed on the video's route.
 */
@Composable
private fun VideoDetailContent(
    detail: VideoDetail,
    controller: DetailController,
    preferences: TvUiPreferences,
    onMediaSelected: (MediaItem) -> Unit,
    onOpenRoute: (DetailRoute) -> Unit,
    onPlay: (PlaybackRoute) -> Unit,
    onBack: () -> Unit,
) {
    val item = detail.item
    // Everything in this lambda is placed in the hero's column right after the title copy.
    DetailHero(item = item, preferences = preferences, onOpenRoute = onOpenRoute) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Play starts at the item's resume point with the series title as subtitle, which is
            // null for a video outside a series.
            VodButton(
                text = "Play",
                modifier = Modifier.focusRequester(rememberPageFocus(DetailRoute.Video(item.id.toInt()))),
                onClick = { onPlay(item.playbackRoute(subtitle = detail.seriesTitle)) },
            )
            // The label follows the saved value; the controller stores what the server returned.
            VodButton(
                text = if (detail.inWatchList) "Remove from Watch Later" else "Add to Watch Later",
                style = VodButtonStyle.Secondary,
                onClick = controller::toggleWatchList,
            )
            // Open Series appears only when the video belongs to a series, and it hands the series
            // route to onOpenRoute.
            detail.seriesId?.let { seriesId ->
                VodButton("Open Series", style = VodButtonStyle.Secondary, onClick = { onOpenRoute(DetailRoute.Series(seriesId)) })
            }
            VodButton("Back", style = VodButtonStyle.Ghost, onClick = onBack)
        }
        // A controller message, when present, shows under the buttons.
        detail.actionMessage?.let { DetailMessage(it) }
        // Each of the five rating buttons passes its number to rateCurrent, and ratingMessage sits
        // beside them.
        RatingRow(message = detail.ratingMessage, onRate = controller::rateCurrent)
        // listOfNotNull drops absent fields, so a video with only a director gets the single line
        // Director: followed by the name. finishesAtLabel is shown unchanged.
        listOfNotNull(
            detail.director?.let { "Director: $it" },
            detail.libraryName?.let { "Library: $it" },
            detail.finishesAtLabel,
            detail.subtitleLanguage?.let { "Subtitles: $it" },
        ).forEach { line -> InfoLine(R.drawable.ic_action_info, line) }
        // Each version gets one line built by label(), so a file with two versions lists two
        // lines.
        detail.versions.forEach { version -> InfoLine(R.drawable.ic_detail_more, version.label()) }
    }
    CreditRail(credits = detail.credits, motionIntensity = preferences.motionIntensity, onOpenRoute = onOpenRoute)
    // The episode rail takes the series title as its heading, or Episodes for a standalone video.
    // DetailSection drops it when the list is empty.
    DetailSection(DetailGridSection(detail.seriesTitle ?: "Episodes", detail.episodes), preferences, RailCardStyle.Landscape, onMediaSelected)
    DetailSection(DetailGridSection("Related", detail.related), preferences, RailCardStyle.Poster, onMediaSelected)
}

/**
 * Series page: Play goes to the next or first episode, with Back as the fallback focus, followed
 * by watch progress, the next episode, messages and rating. Below come credits, the loaded
 * episodes with paging controls, and related titles.
 */
@Composable
private fun SeriesDetailContent(
    state: DetailUiState.SeriesReady,
    controller: DetailController,
    preferences: TvUiPreferences,
    onMediaSelected: (MediaItem) -> Unit,
    onOpenRoute: (DetailRoute) -> Unit,
    onPlay: (PlaybackRoute) -> Unit,
    onBack: () -> Unit,
) {
    val detail = state.detail
    // This is null when the server names no next episode and no episode is loaded yet.
    val playback = detail.playbackRoute()
    // One requester is shared. Exactly one of Play or Back attaches it, depending on whether
    // playback is null.
    val focus = rememberPageFocus(DetailRoute.Series(detail.item.id.toInt()))
    DetailHero(item = detail.item, preferences = preferences, onOpenRoute = onOpenRoute) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A series without any episode has nothing to play, so focus starts on Back instead.
            playback?.let { route -> VodButton("Play", Modifier.focusRequester(focus), onClick = { onPlay(route) }) }
            // The arguments here are positional: modifier, then style.
            VodButton("Back", if (playback == null) Modifier.focusRequester(focus) else Modifier, VodButtonStyle.Ghost, onClick = onBack)
        }
        Text(
            text = "${detail.watchedEpisodes} of ${detail.totalEpisodes} episodes watched (${detail.progressPercent}%)",
            color = VodColors.textSecondary,
            style = VodType.body,
        )
        // The strip takes a fraction, so 25 becomes 0.25.
        ProgressStrip(progress = detail.progressPercent / 100f, modifier = Modifier.width(260.dp))
        // For season 2 episode 5 this reads Next: S2 E5, followed by the title.
        detail.nextEpisode?.let { next -> InfoLine(R.drawable.ic_action_play, "Next: S${next.season} E${next.episode} · ${next.title}") }
        detail.actionMessage?.let { DetailMessage(it) }
        RatingRow(message = detail.ratingMessage, onRate = controller::rateCurrent)
    }
    CreditRail(credits = detail.credits, motionIntensity = preferences.motionIntensity, onOpenRoute = onOpenRoute)
    // The heading counts loaded episodes against the total, for example Episodes (20 of 48) once
    // 20 have loaded.
    DetailSection(
        DetailGridSection("Episodes (${detail.episodes.size} of ${detail.totalEpisodes})", detail.episodes),
        preferences,
        RailCardStyle.Landscape,
        onMediaSelected,
    )
    // The spinner replaces Load More while a page is in flight, as the other paged screens do.
    if (state.loadingMore) {
        VodLoadingState(label = "Loading more episodes", modifier = Modifier.padding(start = VodSpacing.pageHorizontal))
    } else if (detail.canLoadMore) {
        Row(
            modifier = Modifier.padding(start = VodSpacing.pageHorizontal),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VodButton("Load More", style = VodButtonStyle.Secondary, onClick = controller::loadMoreEpisodes)
            // The label shows the model's page and pages values as they are.
            Text("Page ${detail.page} of ${detail.pages}", color = VodColors.textMuted, style = VodType.label)
        }
    }
    DetailSection(DetailGridSection("Related", detail.related), preferences, RailCardStyle.Poster, onMediaSelected)
}

/**
 * Header for genre and person pages: an upper-case eyebrow, the title, and a Back button that
 * takes first focus for the given page key.
 */
@Composable
private fun PageHeader(eyebrow: String, title: String, pageKey: DetailRoute, onBack: () -> Unit) {
    Column(Modifier.padding(start = VodSpacing.pageHorizontal, top = 42.dp, end = VodSpacing.pageHorizontal)) {
        Text(eyebrow.uppercase(), color = VodColors.cyan, style = VodType.label)
        Spacer(Modifier.height(4.dp))
        Text(title, color = VodColors.white, style = VodType.pageTitle)
        Spacer(Modifier.height(12.dp))
        VodButton("Back", Modifier.focusRequester(rememberPageFocus(pageKey)), VodButtonStyle.Ghost, onClick = onBack)
    }
}

/**
 * Moves focus to the page's first action once per opened page; state updates on the same page
 * (messages, more episodes) keep the key and leave focus where the user put it.
 */
@Composable
private fun rememberPageFocus(pageKey: DetailRoute): FocusRequester {
    // remember keeps one requester for this call site across recompositions, so the effect below
    // always targets the node it is attached to.
    val focus = remember { FocusRequester() }
    // The effect runs after the composition that attaches the requester. It runs again only when
    // pageKey changes, for example when one Video route replaces another inside the same branch.
    LaunchedEffect(pageKey) { focus.requestFocus() }
    return focus
}

/** Plays this item from its resume position. */
internal fun MediaItem.playbackRoute(subtitle: String?): PlaybackRoute =
    PlaybackRoute(videoId = id.toInt(), title = title, subtitle = subtitle, startPositionSeconds = resumeSeconds)

/**
 * Plays the next episode when the server names one, otherwise the first loaded episode; the
 * resume position comes from the matching loaded episode, or 0 when it is not loaded.
 */
private fun SeriesDetail.playbackRoute(): PlaybackRoute? =
    nextEpisode?.let { next ->
        PlaybackRoute(
            videoId = next.id,
            title = next.title,
            subtitle = item.title,
            startPositionSeconds = episodes.firstOrNull { it.id == next.id.toString() }?.resumeSeconds ?: 0,
        )
    } ?: episodes.firstOrNull()?.playbackRoute(subtitle = item.title)
