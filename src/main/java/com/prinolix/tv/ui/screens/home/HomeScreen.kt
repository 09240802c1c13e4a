/*
 * Draws the home page as one lazy column: a header row with the title, profile name and Settings,
 * then a spinner, an error with Retry, or the loaded dashboard. HomeController is loaded when the
 * screen first appears, and its state picks which items follow the header. homeContent adds the
 * dashboard's optional hero and its rails. Every action, including saving to Watch Later, is
 * passed up to the caller.
 */
package com.prinolix.tv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.HomeDashboard
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.ui.components.ArtworkImage
import com.prinolix.tv.ui.components.HorizontalRail
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.components.VodErrorState
import com.prinolix.tv.ui.components.VodLoadingState
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/**
 * Home: a header with the active profile and Settings, the hero with Play, Details and Watch
 * Later (save, or remove once saved), then the dashboard's rails in the server's order.
 */
@Composable
fun HomeScreen(
    controller: HomeController,
    profileName: String?,
    watchLaterMessage: String?,
    isSaved: (MediaItem) -> Boolean,
    motionIntensity: MotionIntensity,
    onPlay: (MediaItem) -> Unit,
    onMediaSelected: (MediaItem) -> Unit,
    onWatchLater: (MediaItem) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The effect is keyed on the controller, so load runs once per controller instance. The shell
    // makes a new controller when the access token changes, which starts a fresh load.
    LaunchedEffect(controller) {
        controller.load()
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(VodSpacing.RowGap),
    ) {
        // The header is the first item in every state, so Settings stays reachable while loading
        // or after an error.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = VodSpacing.pageHorizontal, top = 18.dp, end = VodSpacing.pageHorizontal),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the free width, pushing the profile name and
                // Settings to the end.
                Text("Home", modifier = Modifier.weight(1f), style = VodType.pageTitle, color = VodColors.white)
                profileName?.let { Text(it, color = VodColors.textSecondary, style = VodType.bodyLarge) }
                Spacer(Modifier.width(12.dp))
                VodButton("Settings", style = VodButtonStyle.Ghost, onClick = onOpenSettings)
            }
        }
        // Each branch adds its own items after the header, and homeContent may add several.
        when (val state = controller.state) {
            HomeUiState.Loading -> item {
                VodLoadingState("Loading home...", Modifier.padding(horizontal = VodSpacing.pageHorizontal))
            }
            is HomeUiState.Error -> item {
                Column(Modifier.padding(horizontal = VodSpacing.pageHorizontal)) {
                    VodErrorState(title = "Home is unavailable", body = state.message)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls load again on the same controller.
                    VodButton("Retry", onClick = controller::load)
                }
            }
            is HomeUiState.Ready -> homeContent(
                dashboard = state.dashboard,
                watchLaterMessage = watchLaterMessage,
                isSaved = isSaved,
                motionIntensity = motionIntensity,
                onPlay = onPlay,
                onMediaSelected = onMediaSelected,
                onWatchLater = onWatchLater,
            )
        }
    }
}

/**
 * This adds lazy items, not composables: the hero when the dashboard has one, then one rail per
 * row.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.homeContent(
    dashboard: HomeDashboard,
    watchLaterMessage: String?,
    isSaved: (MediaItem) -> Boolean,
    motionIntensity: MotionIntensity,
    onPlay: (MediaItem) -> Unit,
    onMediaSelected: (MediaItem) -> Unit,
    onWatchLater: (MediaItem) -> Unit,
) {
    dashboard.hero?.let { hero ->
        item { HomeHero(hero, watchLaterMessage, isSaved(hero), onPlay, onMediaSelected, onWatchLater) }
    }
    // Rails are keyed by title, so a rail keeps its item state when rows move. Rail titles must be
    // unique within a dashboard for this to hold.
    items(dashboard.rows, key = { it.title }) { rail ->
        HorizontalRail(
            title = rail.title,
            items = rail.items,
            modifier = Modifier.padding(start = VodSpacing.pageHorizontal),
            motionIntensity = motionIntensity,
            onMediaSelected = onMediaSelected,
        )
    }
}

/**
 * Hero of the home page, 250dp tall: artwork, a full scrim, then the copy and buttons anchored at
 * the bottom start.
 */
@Composable
private fun HomeHero(
    hero: MediaItem,
    watchLaterMessage: String?,
    saved: Boolean,
    onPlay: (MediaItem) -> Unit,
    onMediaSelected: (MediaItem) -> Unit,
    onWatchLater: (MediaItem) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(250.dp)
            .background(VodColors.heroBrush()),
    ) {
        // Crop fills the whole 250dp box, trimming whichever sides overflow.
        ArtworkImage(
            url = hero.backdropUrl ?: hero.posterUrl,
            contentDescription = hero.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Box(Modifier.fillMaxSize().background(VodColors.Scrim))
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = VodSpacing.pageHorizontal, vertical = 18.dp),
        ) {
            Text(hero.eyebrow, color = VodColors.cyanSoft, style = VodType.label)
            Text(hero.title, color = VodColors.white, style = VodType.HeroTitle, maxLines = 1)
            // Blank parts are dropped before joining, so a missing duration leaves the year and
            // rating with a single bullet between them.
            Text(
                listOf(hero.year, hero.duration, hero.rating).filter { it.isNotBlank() }.joinToString("  \u2022  "),
                color = VodColors.textSecondary,
                style = VodType.body,
            )
            Spacer(Modifier.height(6.dp))
            // The synopsis is cut at two lines.
            Text(hero.synopsis, color = VodColors.textSecondary, style = VodType.body, maxLines = 2)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                VodButton("Play", onClick = { onPlay(hero) })
                VodButton("Details", style = VodButtonStyle.Secondary, onClick = { onMediaSelected(hero) })
                // The label comes from saved, which the caller computes. The click always hands
                // the hero back, and the caller chooses save or remove.
                VodButton(if (saved) "Remove from Watch Later" else "Save to Watch Later", style = VodButtonStyle.Ghost, onClick = { onWatchLater(hero) })
                // The watch list message shows beside the buttons whenever the caller supplies
                // one.
                watchLaterMessage?.let { Text(it, color = VodColors.Success, style = VodType.bodyLarge) }
            }
        }
    }
}
