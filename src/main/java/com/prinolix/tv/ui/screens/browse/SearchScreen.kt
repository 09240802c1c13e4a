/*
 * Renders the search page as one vertical lazy list. A header with the query field and action
 * buttons always comes first, followed by items chosen from the controller's current state. The
 * screen keeps no state of its own: it reads query, state and recentSearches from SearchController
 * and sends typing, submit, clear, history and chip taps back to it. Idle shows recent-search
 * chips or a placeholder, Loading and Error each show one message item, and Ready shows a count
 * label plus one landscape rail per result row, passing card taps to onMediaSelected.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.SearchResults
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
fun SearchScreen(
    controller: SearchController,
    modifier: Modifier = Modifier,
    onMediaSelected: (MediaItem) -> Unit = {},
) {
    // Every section, the header included, is a LazyColumn item, so the header scrolls away with
    // the results instead of staying pinned. The 32dp bottom padding keeps the last rail off the
    // screen edge.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        item { SearchHeader(controller) }
        // The state is read once into a local so the smart casts to Loading, Error and Ready hold
        // inside the branches that use their fields.
        when (val state = controller.state) {
            SearchUiState.Idle -> idleSearchState(controller)
            is SearchUiState.Loading -> item { LoadingContent(state) }
            is SearchUiState.Error -> item { ErrorContent(state) }
            is SearchUiState.Ready -> searchResults(state.results, onMediaSelected)
        }
    }
}

@Composable
private fun SearchHeader(controller: SearchController) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = VodSpacing.pageHorizontal, top = 42.dp, end = VodSpacing.pageHorizontal),
    ) {
        Text("Search", style = VodType.pageTitle, color = VodColors.white)
        Spacer(Modifier.height(5.dp))
        Text(
            "Find movies, shows, episodes, and people across your visible libraries.",
            style = VodType.bodyLarge,
            color = VodColors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The keyboard Done action and the Search button both call submitSearch, so either
            // route starts the same search with the current query.
            BrowseTextInput(
                value = controller.query,
                onValueChange = controller::updateQuery,
                placeholder = "Search your library",
                modifier = Modifier.width(390.dp),
                onDone = controller::submitSearch,
            )
            VodButton("Search", onClick = controller::submitSearch)
            VodButton("Clear", onClick = controller::clearResults, style = VodButtonStyle.Ghost)
        }
    }
}

/**
 * As an extension on LazyListScope it adds items straight into the screen's list, and it emits
 * exactly one item in either branch.
 */
private fun LazyListScope.idleSearchState(controller: SearchController) {
    if (controller.recentSearches.isNotEmpty()) {
        item {
            Column(Modifier.padding(start = VodSpacing.pageHorizontal, top = 16.dp, end = VodSpacing.pageHorizontal)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Recent Searches", style = VodType.sectionTitle, color = VodColors.white)
                    VodButton("Clear History", onClick = controller::clearHistory, style = VodButtonStyle.Ghost)
                }
                Spacer(Modifier.height(8.dp))
                LazyRow(
                    contentPadding = PaddingValues(end = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each search string is used as its own key, so the list expects the entries
                    // to be distinct.
                    items(controller.recentSearches, key = { it }) { search ->
                        RecentSearchChip(search, controller)
                    }
                }
            }
        }
    } else {
        item { IdleSearchPlaceholder() }
    }
}

/**
 * Emits either a single empty-state item, or a count label followed by one rail per row in the
 * order the rows arrive.
 */
private fun LazyListScope.searchResults(results: SearchResults, onMediaSelected: (MediaItem) -> Unit) {
    if (results.rows.isEmpty()) {
        item {
            Box(Modifier.fillMaxWidth().height(210.dp).padding(VodSpacing.pageHorizontal), contentAlignment = Alignment.CenterStart) {
                VodEmptyState("No Results", "No visible media matched \"${results.query}\".", modifier = Modifier.width(520.dp))
            }
        }
        // Returning here keeps the count label and rails from being added for an empty result set.
        return
    }
    item {
        Text(
            resultCountLabel(results),
            modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = 15.dp),
            style = VodType.label,
            color = VodColors.textMuted,
        )
    }
    results.rows.forEachIndexed { index, row ->
        item {
            HorizontalRail(
                title = row.title,
                items = row.items,
                cardStyle = RailCardStyle.Landscape,
                modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = if (index == 0) 8.dp else 18.dp),
                onMediaSelected = onMediaSelected,
            )
        }
    }
}

// Falls back to the size of the first row when the server sends no "top" count.
private fun resultCountLabel(results: SearchResults): String {
    // With counts holding top = 42 the label reads 42. With no top entry and a first row of 12
    // items it reads 12.
    val top = results.counts["top"] ?: results.rows.firstOrNull()?.items?.size ?: 0
    return "$top results for \"${results.query}\""
}

@Composable
private fun LoadingContent(state: SearchUiState.Loading) {
    BrowseLoadingState(
        message = "Searching for \"${state.query}\"",
        modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = 32.dp),
    )
}

@Composable
private fun ErrorContent(state: SearchUiState.Error) {
    // Width is applied before padding, so the start padding takes space out of the 520dp and the
    // error content gets the rest.
    VodErrorState(
        title = "Search Unavailable",
        body = state.message,
        modifier = Modifier
            .width(520.dp)
            .padding(start = VodSpacing.pageHorizontal, top = 24.dp),
    )
}

@Composable
private fun RecentSearchChip(search: String, controller: SearchController) {
    // Tapping a chip hands the stored string back to the controller rather than editing the input
    // field here.
    VodButton(search, style = VodButtonStyle.Secondary, onClick = { controller.useRecentSearch(search) })
}

@Composable
private fun IdleSearchPlaceholder() {
    // Uses the same width-then-padding order as the error state, so both messages line up at the
    // same start offset.
    VodEmptyState(
        title = "Start a Search",
        body = "Type a title or a name, then press Search.",
        modifier = Modifier
            .width(520.dp)
            .padding(start = VodSpacing.pageHorizontal, top = 24.dp),
    )
}
