/*
 * Renders a profile's saved titles as one lazy column whose content is driven by a
 * WatchListController. Composing the screen with a controller starts that controller's load, and
 * the column is then built from controller.state: a centred spinner while loading, an error panel
 * on failure, or, when ready, a header with a filter box, the saved items and a paging footer.
 * Every user action, whether typing, applying or clearing the filter or loading more, is passed
 * back to the controller, and the screen only changes when the controller's state changes.
 */
package com.prinolix.tv.ui.screens.browse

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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.ui.components.HorizontalRail
import com.prinolix.tv.ui.components.RailCardStyle
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.components.VodEmptyState
import com.prinolix.tv.ui.components.VodErrorState
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

@Composable
fun WatchListScreen(
    controller: WatchListController,
    modifier: Modifier = Modifier,
    onMediaSelected: (MediaItem) -> Unit = {},
) {
    // Keyed on the controller, so load runs once when the screen enters composition and again only
    // if a different controller instance is passed in, not on every recomposition.
    LaunchedEffect(controller) {
        controller.load()
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        // Binding the state to a local val lets the Error and Ready branches smart-cast and read
        // message, query and items from one consistent snapshot.
        when (val state = controller.state) {
            WatchListUiState.Loading -> {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(320.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        BrowseLoadingState(message = "Loading watch list")
                    }
                }
            }

            is WatchListUiState.Error -> {
                // An error replaces the whole screen, including the header and filter, so the user
                // gets no filter controls until the state becomes Ready again.
                item {
                    VodErrorState(
                        title = "Watch List Unavailable",
                        body = state.message,
                        modifier = Modifier
                            .width(900.dp)
                            .padding(start = VodSpacing.pageHorizontal, top = 76.dp),
                    )
                }
            }

            is WatchListUiState.Ready -> watchListContent(
                state = state,
                controller = controller,
                onMediaSelected = onMediaSelected,
            )
        }
    }
}

/**
 * Declared as an extension on LazyListScope so it can add several separate items to the screen's
 * column. It is only reached for the Ready state.
 */
private fun LazyListScope.watchListContent(
    state: WatchListUiState.Ready,
    controller: WatchListController,
    onMediaSelected: (MediaItem) -> Unit,
) {
    item {
        Column(
            modifier = Modifier
                .padding(start = VodSpacing.pageHorizontal, top = 42.dp, end = VodSpacing.pageHorizontal)
                .fillMaxWidth(),
        ) {
            Text(
                text = "Watch Later",
                color = VodColors.white,
                style = VodType.pageTitle,
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = "Saved movies and episodes for this profile.",
                color = VodColors.textSecondary,
                style = VodType.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Editing the text only updates the query. The list is filtered by submitQuery,
                // which the keyboard's done action and the Apply button both call.
                BrowseTextInput(
                    value = state.query,
                    onValueChange = controller::updateQuery,
                    placeholder = "Filter saved titles",
                    modifier = Modifier.width(300.dp),
                    onDone = controller::submitQuery,
                )
                VodButton(
                    text = "Apply",
                    style = VodButtonStyle.Secondary,
                    onClick = controller::submitQuery,
                )
                VodButton(
                    text = "Clear",
                    style = VodButtonStyle.Ghost,
                    onClick = controller::clearQuery,
                )
            }
            // The info and error lines are each shown only when non-null. When both are set, they
            // stack, with the info line above the error line.
            state.infoMessage?.let { message ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = message,
                    color = VodColors.cyan,
                    style = VodType.body,
                )
            }
            state.errorMessage?.let { message ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = message,
                    color = VodColors.warning,
                    style = VodType.body,
                )
            }
        }
    }

    // The loading spinner replaces the list only while nothing has been loaded yet. Once items
    // exist, a reload keeps them on screen. For example, with isLoading true and 20 items, this
    // falls through to the rail, and the footer below shows the loading message instead.
    if (state.isLoading && state.items.isEmpty()) {
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .padding(start = VodSpacing.pageHorizontal),
                contentAlignment = Alignment.CenterStart,
            ) {
                BrowseLoadingState(message = "Loading saved titles")
            }
        }
    } else if (state.items.isEmpty()) {
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .padding(VodSpacing.pageHorizontal),
                contentAlignment = Alignment.CenterStart,
            ) {
                VodEmptyState(
                    title = "Nothing Saved Yet",
                    body = if (state.query.isBlank()) {
                        "Use Watch Later from a detail page or the home hero to build this list."
                    } else {
                        "No saved titles match this filter."
                    },
                    modifier = Modifier.width(520.dp),
                )
            }
        }
    } else {
        item {
            HorizontalRail(
                title = "Saved (${state.total})",
                items = state.items,
                modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = 18.dp),
                cardStyle = RailCardStyle.Landscape,
                onMediaSelected = onMediaSelected,
            )
        }
    }

    // The footer is chosen separately from the content above. While a page loads over existing
    // items, the progress text replaces the Load More button, so no second request can be started
    // from here. When neither condition holds, no footer is shown.
    if (state.isLoading && state.items.isNotEmpty()) {
        item {
            BrowseLoadingState(
                message = "Loading more saved titles",
                modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = 18.dp),
            )
        }
    } else if (state.canLoadMore) {
        item {
            Row(
                modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VodButton(
                    text = "Load More",
                    style = VodButtonStyle.Secondary,
                    onClick = controller::loadNextPage,
                )
                // Shows the controller's page and pages values as they are, for example "Page 2 of
                // 5". No bounds are checked here.
                Text(
                    text = "Page ${state.page} of ${state.pages}",
                    color = VodColors.textMuted,
                    style = VodType.label,
                )
            }
        }
    }
}
