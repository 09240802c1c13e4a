/*
 * Draws a vertical TV navigation rail with Search, Home, Watch Later and one row per library, and
 * takes control of vertical D-pad focus and scrolling inside it. SideRail gives each focusable row
 * a focus index: 0 for Search, 1 and 2 for the two destinations, and 3 onward for the libraries.
 * lazyIndexForFocusIndex turns that index into a LazyColumn position, which also counts
 * non-focusable headers and a spacer. Up and Down key presses are consumed and routed through
 * moveRailFocus, which scrolls the target into view before requesting focus. Focus callbacks, a
 * focus epoch counter and a move token decide when sideRailBlurCheck may mark the rail unfocused,
 * which collapses it in Auto mode.
 */
package com.prinolix.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.prinolix.tv.R
import com.prinolix.tv.model.LibrarySummary
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.model.NavigationRailMode
import com.prinolix.tv.navigation.VodDestination
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns selection. The rail reports taps through onDestinationSelected or
 * onLibrarySelected and only reflects selectedDestination, selectedLibraryId and
 * selectedLibraryQuery back as highlight. When selectedLibraryFocusRequester is given, it replaces
 * the rail's own requester for the selected library row, so outside code can put focus straight
 * onto that row.
 */
@Composable
fun SideRail(
    selectedDestination: VodDestination,
    libraries: List<LibrarySummary>,
    selectedLibraryId: Int?,
    selectedLibraryQuery: String?,
    selectedLibraryFocusRequester: FocusRequester? = null,
    navigationRailMode: NavigationRailMode = NavigationRailMode.Auto,
    motionIntensity: MotionIntensity = MotionIntensity.Standard,
    onDestinationSelected: (VodDestination) -> Unit,
    onLibrarySelected: (libraryId: Int?, libraryQuery: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each library becomes one entry whose label and query are both the library name, and all
    // entries share the same clapper icon.
    val sideRailEntries = libraries.map { library ->
        SideRailEntry(
            id = library.id,
            label = library.name,
            iconRes = R.drawable.ic_side_clapper,
            libraryQuery = library.name,
        )
    }

    // The LaunchedEffect below uses this state to jump to the selected library, and moveRailFocus
    // uses it to check visibility and animate scrolling.
    val sideRailListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Order matters here: Home gets focus index 1 and Watch Later gets 2, matching the
    // itemsIndexed block below that adds 1 to each position.
    val navigationItems = remember { listOf(VodDestination.Home, VodDestination.WatchLater) }
    // Library items follow the three destination items in focus order.
    val selectedLibraryFocusIndex = sideRailEntries.indexOfFirst { entry ->
        selectedDestination == VodDestination.Libraries &&
            (entry.id?.let { it == selectedLibraryId } ?: (entry.libraryQuery == selectedLibraryQuery))
    }.takeIf { it >= 0 }?.plus(3)
    // There is one slot per destination, one for Search and one per library. With no libraries the
    // count is 3, so the clamp in moveRailFocus still has the range 0..2.
    val railFocusableItemCount = navigationItems.size + 1 + sideRailEntries.size
    // Keyed on the count, so the list is rebuilt whenever libraries are added or removed and every
    // focus index stays within its bounds.
    val railFocusRequesters = remember(railFocusableItemCount) { List(railFocusableItemCount) { FocusRequester() } }
    // Starts at Home's index until a rail item reports focus. moveRailFocus reads it as the
    // starting point of the next Up or Down step.
    var focusedRailIndex by remember { mutableStateOf(1) }
    var railHasFocus by remember { mutableStateOf(false) }
    // Incremented on every focus gain, every blur and every key-driven move. A pending blur check
    // compares against it to learn whether anything happened after the blur.
    var railFocusEpoch by remember { mutableStateOf(0) }
    // Counter that gives each key-driven move its own distinct token.
    var railMoveToken by remember { mutableStateOf(0) }
    // Token of the move currently in flight, or null. While it is non-null, blur checks leave
    // railHasFocus as it is.
    var activeRailMoveToken by remember { mutableStateOf<Int?>(null) }
    // In Auto mode the rail widens only while one of its items holds focus. The other two modes
    // fix the width regardless of focus.
    val expanded = when (navigationRailMode) {
        NavigationRailMode.Auto -> railHasFocus
        NavigationRailMode.Expanded -> true
        NavigationRailMode.Compact -> false
    }
    val railWidth = if (expanded) VodSpacing.RailWidthExpanded else VodSpacing.RailWidthCompact

    // Returns the caller's requester only for the selected library's focus index, and only when
    // one was supplied. Every other index, including the selected one when none was passed, uses
    // the rail's own list.
    fun focusRequesterFor(focusIndex: Int): FocusRequester =
        if (selectedLibraryFocusIndex == focusIndex && selectedLibraryFocusRequester != null) {
            selectedLibraryFocusRequester
        } else {
            railFocusRequesters[focusIndex]
        }

    // Adds focus tracking and Up/Down handling for one focus index. Every focusable row in the
    // LazyColumn is wrapped with it.
    fun Modifier.railFocusTarget(focusIndex: Int): Modifier = this
        .focusRequester(focusRequesterFor(focusIndex))
        .onFocusChanged { state ->
            if (state.isFocused) {
                focusedRailIndex = focusIndex
                railHasFocus = true
                railFocusEpoch += 1
            } else {
                // The blur increments the epoch and captures the new value. The check runs in a
                // coroutine, so a focus event for another rail item can increment the epoch before
                // it runs. Example: Home is focused at epoch 5; focus moves to Watch Later, the
                // blur sets epoch 6 and captures 6, and the focus then sets 7. The check sees 7 ≠
                // 6 and the rail stays expanded. Leaving for other content brings no focus event,
                // so the check matches and the rail collapses.
                val blurEpoch = railFocusEpoch + 1
                railFocusEpoch = blurEpoch
                scope.launch {
                    sideRailBlurCheck(
                        blurEpoch = blurEpoch,
                        currentFocusEpoch = { railFocusEpoch },
                        hasActiveTransientMove = { activeRailMoveToken != null },
                        updateHasFocus = { railHasFocus = it }
                    )
                }
            }
        }
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                // Key-downs for Up and Down are consumed even at either end of the list, so they
                // never reach default focus handling and vertical focus stays in the rail. The
                // move itself happens asynchronously in moveRailFocus.
                scope.moveRailFocus(
                    delta = -1,
                    focusableItemCount = railFocusableItemCount,
                    focusedRailIndex = { focusedRailIndex },
                    updateFocusedRailIndex = { focusedRailIndex = it },
                    updateHasFocus = { railHasFocus = it },
                    incrementEpoch = { railFocusEpoch += 1 },
                    nextMoveToken = {
                        val token = railMoveToken + 1
                        railMoveToken = token
                        token
                    },
                    markMoveActive = { activeRailMoveToken = it },
                    clearMoveActive = { token ->
                        if (activeRailMoveToken == token) activeRailMoveToken = null
                    },
                    railState = sideRailListState,
                    lazyIndexForFocusIndex = ::lazyIndexForFocusIndex,
                    focusRequesterFor = ::focusRequesterFor,
                )
                true
            } else if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                // Same wiring as the Up branch, with delta 1.
                scope.moveRailFocus(
                    delta = 1,
                    focusableItemCount = railFocusableItemCount,
                    focusedRailIndex = { focusedRailIndex },
                    updateFocusedRailIndex = { focusedRailIndex = it },
                    updateHasFocus = { railHasFocus = it },
                    incrementEpoch = { railFocusEpoch += 1 },
                    nextMoveToken = {
                        val token = railMoveToken + 1
                        railMoveToken = token
                        token
                    },
                    markMoveActive = { activeRailMoveToken = it },
                    clearMoveActive = { token ->
                        if (activeRailMoveToken == token) activeRailMoveToken = null
                    },
                    railState = sideRailListState,
                    lazyIndexForFocusIndex = ::lazyIndexForFocusIndex,
                    focusRequesterFor = ::focusRequesterFor,
                )
                true
            } else {
                // Left, Right and all key-ups are not consumed, so ordinary focus handling carries
                // horizontal navigation out of the rail.
                false
            }
        }

    // Reruns whenever the selected library's focus index changes, and scrollToItem jumps there
    // without animation. A null index (no library selected, or another destination) leaves the
    // scroll position alone. Example: with libraries A, B and C and B selected, focus index 4 maps
    // to lazy item 8.
    LaunchedEffect(selectedLibraryFocusIndex) {
        selectedLibraryFocusIndex?.let { focusIndex ->
            sideRailListState.scrollToItem(lazyIndexForFocusIndex(focusIndex))
        }
    }

    // Children are drawn in order. The gradient boxes before the LazyColumn sit behind the rows,
    // and the two after it fade the top and bottom edges over them.
    Box(
        modifier = modifier
            .width(railWidth)
            .fillMaxHeight()
            .background(VodColors.sideRailBrush())
            .border(1.dp, VodColors.stroke.copy(alpha = 0.34f))
    ) {
        Box(modifier = Modifier.matchParentSize().background(VodColors.sideRailTopGlowBrush()))
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(260.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x332F91FF),
                            Color(0x141D4C78),
                            Color.Transparent
                        )
                    )
                )
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(22.dp)
                .fillMaxHeight()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0x1C38BDF8),
                            Color.Transparent
                        )
                    )
                )
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(34.dp)
                .fillMaxHeight()
                .background(VodColors.sideRailEdgeFadeBrush())
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(1.dp)
                .fillMaxHeight()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            VodColors.cyan.copy(alpha = 0.24f),
                            VodColors.stroke.copy(alpha = 0.28f),
                            Color.Transparent
                        )
                    )
                )
        )
        // Horizontal padding shrinks from 12dp to 8dp when collapsed, together with the narrower
        // railWidth.
        LazyColumn(
            modifier = Modifier
                .matchParentSize()
                .padding(horizontal = if (expanded) 12.dp else 8.dp, vertical = 18.dp),
            state = sideRailListState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When collapsed, the headers stay in the list as zero-height spacers. Item positions
            // therefore never shift, and lazyIndexForFocusIndex holds for both widths.
            item {
                if (expanded) {
                    SectionLabel(label = "CONTINUE")
                } else {
                    Spacer(modifier = Modifier.height(0.dp))
                }
            }
            item {
                if (expanded) {
                    SectionLabel(label = "MY STUFF")
                } else {
                    Spacer(modifier = Modifier.height(0.dp))
                }
            }
            // Search is lazy item 2 and focus index 0, the only focusable row above the spacer.
            item {
                SideRailItem(
                    label = "Search",
                    iconRes = R.drawable.ic_side_search,
                    selected = selectedDestination == VodDestination.Search,
                    expanded = expanded,
                    motionIntensity = motionIntensity,
                    modifier = Modifier.railFocusTarget(0),
                    onClick = { onDestinationSelected(VodDestination.Search) }
                )
            }
            // This spacer is lazy item 3 and is not focusable, which is why focus index 1 maps to
            // lazy item 4.
            item {
                Spacer(modifier = Modifier.height(6.dp))
            }
            // Keys use the destination name, so the two rows keep their identity across
            // recompositions.
            itemsIndexed(
                items = navigationItems,
                key = { _, destination -> destination.name }
            ) { index, destination ->
                SideRailItem(
                    label = if (destination == VodDestination.Home) "Home" else "Watch Later",
                    iconRes = if (destination == VodDestination.Home) {
                        R.drawable.ic_side_home
                    } else {
                        R.drawable.ic_side_bookmark
                    },
                    selected = selectedDestination == destination,
                    expanded = expanded,
                    motionIntensity = motionIntensity,
                    modifier = Modifier.railFocusTarget(index + 1),
                    onClick = { onDestinationSelected(destination) }
                )
            }
            // Lazy item 6 is the last non-focusable item, so library rows start at lazy item 7.
            item {
                if (expanded) {
                    SectionLabel(label = "LIBRARIES")
                } else {
                    Spacer(modifier = Modifier.height(0.dp))
                }
            }
            // The key joins the id (or -1 when there is none) with the query, so each library
            // needs a distinct pair, since LazyColumn rejects duplicate keys. Selection uses the
            // same rule as selectedLibraryFocusIndex: compare ids when the entry has one,
            // otherwise compare names.
            itemsIndexed(
                items = sideRailEntries,
                key = { _, entry -> "${entry.id ?: -1}-${entry.libraryQuery}" }
            ) { index, entry ->
                SideRailItem(
                    label = entry.label,
                    iconRes = entry.iconRes,
                    selected = selectedDestination == VodDestination.Libraries &&
                        (entry.id?.let { it == selectedLibraryId }
                            ?: (entry.libraryQuery == selectedLibraryQuery)),
                    expanded = expanded,
                    motionIntensity = motionIntensity,
                    modifier = Modifier.railFocusTarget(index + 3),
                    onClick = {
                        onLibrarySelected(entry.id, entry.libraryQuery)
                    }
                )
            }
        }
        // Drawn after the list, so it shades rows scrolling under the top edge.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(18.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x99050C14), Color.Transparent)
                    )
                )
        )
        // Does the same for the bottom edge, but taller and darker.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(46.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color(0xF202070D))
                    )
                )
        )
    }
}

// Maps a rail focus index to its LazyColumn item index, skipping the non-focusable header items.
private fun lazyIndexForFocusIndex(focusIndex: Int): Int = when (focusIndex) {
    // Lazy items 0 and 1 are the two section headers, so Search sits at 2.
    0 -> 2
    // Item 3 is the spacer, so Home lands on 4.
    1 -> 4
    // Watch Later is 5 and the LIBRARIES header takes 6. Library focus index 3 therefore maps to
    // 7, and index 5 maps to 9.
    2 -> 5
    else -> 7 + (focusIndex - 3)
}

/**
 * Moves rail focus by delta steps. All rail state is read and written through the passed lambdas,
 * so the launched coroutine works on the live state of the SideRail call.
 */
private fun CoroutineScope.moveRailFocus(
    delta: Int,
    focusableItemCount: Int,
    focusedRailIndex: () -> Int,
    updateFocusedRailIndex: (Int) -> Unit,
    updateHasFocus: (Boolean) -> Unit,
    incrementEpoch: () -> Unit,
    nextMoveToken: () -> Int,
    markMoveActive: (Int) -> Unit,
    clearMoveActive: (Int) -> Unit,
    railState: LazyListState,
    lazyIndexForFocusIndex: (Int) -> Int,
    focusRequesterFor: (Int) -> FocusRequester,
) {
    // The result is clamped to the valid range. For example, Up from Search gives -1 → 0, which
    // equals the current index, so the next line returns without changing anything.
    val nextFocusIndex = (focusedRailIndex() + delta).coerceIn(0, focusableItemCount - 1)
    if (nextFocusIndex == focusedRailIndex()) return
    val nextLazyIndex = lazyIndexForFocusIndex(nextFocusIndex)
    // These steps run synchronously, before focus changes. Marking the rail focused and
    // incrementing the epoch make any already queued blur check see a newer epoch. The active
    // token blocks checks queued while the scroll runs.
    updateHasFocus(true)
    incrementEpoch()
    val moveToken = nextMoveToken()
    markMoveActive(moveToken)
    launch {
        try {
            // Scrolls only when the target row is not among the visible items. animateScrollToItem
            // suspends until scrolling ends, so the row has been laid out when focus is requested.
            if (nextLazyIndex !in railState.layoutInfo.visibleItemsInfo.map { it.index }) {
                railState.animateScrollToItem(nextLazyIndex)
            }
            // Focus is requested through focusRequesterFor, so the selected library row gets it
            // through the caller's requester when one was given.
            focusRequesterFor(nextFocusIndex).requestFocus()
            updateFocusedRailIndex(nextFocusIndex)
        } finally {
            // Runs even if the coroutine is cancelled. If a newer move has replaced the active
            // token, the equality check in clearMoveActive leaves that newer token in place.
            clearMoveActive(moveToken)
        }
    }
}

/**
 * Clears the rail's focus flag (which collapses it in Auto mode) after an item loses focus, but
 * only when the focus epoch is still the one captured at blur time and no key-driven move is in
 * flight. A later focus event on a sibling item bumps the epoch, so moving within the rail never
 * counts as leaving it.
 */
private suspend fun sideRailBlurCheck(
    blurEpoch: Int,
    currentFocusEpoch: () -> Int,
    hasActiveTransientMove: () -> Boolean,
    updateHasFocus: (Boolean) -> Unit,
) {
    // Both conditions are read when this coroutine runs, not at the moment of the blur.
    if (currentFocusEpoch() == blurEpoch && !hasActiveTransientMove()) {
        updateHasFocus(false)
    }
}

/**
 * Draws one rail row from the given flags. Focus is tracked locally, while selection comes from
 * the caller. The caller's modifier is applied first, so its focus requester and focus callbacks
 * wrap this row's focusable.
 */
@Composable
private fun SideRailItem(
    label: String,
    iconRes: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    motionIntensity: MotionIntensity = MotionIntensity.Standard,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val reducedMotion = motionIntensity == MotionIntensity.Reduced
    // Expanded rows get a rounded rectangle. Collapsed rows use a 50dp corner, which on a
    // 38dp-high row makes the ends fully round.
    val shape = RoundedCornerShape(if (expanded) 10.dp else 50.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (expanded) 40.dp else 38.dp)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                // graphicsLayer comes before background and border, so the 1.8% enlargement
                // applies to them too. Reduced motion and the collapsed rail keep the scale at 1.
                val scale = if (focused && expanded && !reducedMotion) 1.018f else 1f
                scaleX = scale
                scaleY = scale
            }
            .background(
                brush = if (selected || focused) {
                    // Selected and focused rows share the fill, border, bloom and sheen brush
                    // functions, and the focused flag is passed to each one.
                    VodColors.sideRailSelectionFillBrush(focused)
                } else {
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color(0x0302070D),
                            Color.Transparent
                        )
                    )
                },
                shape = shape,
            )
            .border(
                1.dp,
                if (selected || focused) {
                    VodColors.sideRailSelectionBorderBrush(focused)
                } else {
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Transparent
                        )
                    )
                },
                shape,
            )
            .clickable(onClick = onClick)
            .focusable()
    ) {
        // Two overlay layers are inset by 1dp so they stay inside the 1dp border.
        if (selected || focused) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(1.dp)
                    .background(
                        brush = VodColors.sideRailSelectionBloomBrush(focused),
                        shape = shape,
                    )
            )
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(1.dp)
                    .background(
                        brush = VodColors.sideRailSelectionSheenBrush(focused),
                        shape = shape,
                    )
            )
        }
        // The selection bar sits at the left when expanded, and at the right edge, slightly
        // shorter, when collapsed.
        if (selected && expanded) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp)
                    .width(2.dp)
                    .height(20.dp)
                    .background(
                        color = VodColors.cyan.copy(alpha = 0.78f),
                        shape = RoundedCornerShape(50),
                    )
            )
        }
        if (selected && !expanded) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 3.dp)
                    .width(2.dp)
                    .height(16.dp)
                    .background(
                        color = VodColors.cyan.copy(alpha = 0.72f),
                        shape = RoundedCornerShape(50),
                    )
            )
        }
        // Expanded rows place the icon and label left to right with padding. Collapsed rows center
        // the icon alone.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = if (expanded) 16.dp else 0.dp, end = if (expanded) 10.dp else 0.dp),
            horizontalArrangement = if (expanded) Arrangement.spacedBy(9.dp) else Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description. Unless the row is selected or focused, its tint
            // is fainter in the collapsed rail (0.68 alpha) than in the expanded one (0.82).
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(if (expanded) 15.dp else 16.dp),
                colorFilter = ColorFilter.tint(
                    color = if (selected || focused) {
                        VodColors.white
                    } else if (expanded) {
                        VodColors.textMuted.copy(alpha = 0.82f)
                    } else {
                        VodColors.textMuted.copy(alpha = 0.68f)
                    }
                )
            )
            // The label appears only when expanded. Its weight gives it the remaining width, so
            // long names are cut to one line with an ellipsis.
            if (expanded) {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    style = VodType.label.copy(fontSize = 8.8.sp, lineHeight = 12.sp),
                    color = if (selected || focused) {
                        VodColors.white
                    } else {
                        VodColors.textMuted.copy(alpha = 0.82f)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Header text shown above groups only in the expanded rail. SideRail puts a zero-height spacer in
 * its place otherwise.
 */
@Composable
private fun SectionLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(start = 9.dp, top = 12.dp, bottom = 3.dp),
        style = VodType.label.copy(fontSize = 7.sp),
        color = VodColors.textMuted,
    )
}
