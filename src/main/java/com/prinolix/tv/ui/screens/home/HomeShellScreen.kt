/*
 * Hosts the signed-in app. It builds one controller per screen, holds the selected destination, a
 * stack of detail routes and the current playback route, and decides which screen is shown. The
 * player takes the whole screen while a route is playing; otherwise the side rail sits beside
 * either the top detail page or the selected destination. Opening an item pushes a detail route,
 * and Back closes the player first and then pops the stack. Effects reload the details after
 * playback and the watch list once the details close, and the controllers are rebuilt when the
 * access token changes.
 */
package com.prinolix.tv.ui.screens.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.data.BrowseRepository
import com.prinolix.tv.data.DetailRepository
import com.prinolix.tv.data.HomeRepository
import com.prinolix.tv.data.PlaybackRepository
import com.prinolix.tv.data.SearchHistoryStore
import com.prinolix.tv.data.SettingsRepository
import com.prinolix.tv.model.AuthenticatedSession
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MediaType
import com.prinolix.tv.model.PlaybackRoute
import com.prinolix.tv.model.SettingsDeviceInfo
import com.prinolix.tv.model.TvUiPreferences
import com.prinolix.tv.navigation.VodDestination
import com.prinolix.tv.ui.components.SideRail
import com.prinolix.tv.ui.screens.browse.LibraryController
import com.prinolix.tv.ui.screens.browse.LibraryScreen
import com.prinolix.tv.ui.screens.browse.LibraryUiState
import com.prinolix.tv.ui.screens.browse.SearchController
import com.prinolix.tv.ui.screens.browse.SearchScreen
import com.prinolix.tv.ui.screens.browse.WatchListController
import com.prinolix.tv.ui.screens.browse.WatchListScreen
import com.prinolix.tv.ui.screens.browse.WatchListUiState
import com.prinolix.tv.ui.screens.detail.DetailController
import com.prinolix.tv.ui.screens.detail.DetailScreen
import com.prinolix.tv.ui.screens.detail.playbackRoute
import com.prinolix.tv.ui.screens.player.PlayerController
import com.prinolix.tv.ui.screens.player.PlayerScreen
import com.prinolix.tv.ui.screens.settings.SettingsController
import com.prinolix.tv.ui.screens.settings.SettingsScreen

/**
 * The signed-in shell: the side rail beside the selected destination, with details stacked over
 * it and the player over everything. Controllers live as long as the session's token.
 */
@Composable
fun HomeShellScreen(
    accessToken: String,
    apiClient: VodApiClient,
    authSession: AuthenticatedSession,
    deviceInfo: SettingsDeviceInfo,
    baseUrl: String,
    appVersionLabel: String,
    releaseVersionCode: Int,
    uiPreferences: TvUiPreferences,
    onUiPreferencesChange: (TvUiPreferences) -> Unit,
    onSwitchProfile: () -> Unit,
    onLogout: () -> Unit,
) {
    // The context backs the search history store.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository, kept per API client, is shared by the library, search and watch list
    // controllers.
    val browseRepository = remember(apiClient) { BrowseRepository(apiClient) }
    // Each controller is remembered per access token and launches work in the scope above, which
    // lives as long as this composable.
    val homeController = remember(accessToken) { HomeController(HomeRepository(apiClient), accessToken, scope) }
    val libraryController = remember(accessToken) { LibraryController(browseRepository, accessToken, scope) }
    val searchController = remember(accessToken) {
        SearchController(browseRepository, SearchHistoryStore(context), accessToken, scope)
    }
    val watchListController = remember(accessToken) { WatchListController(browseRepository, accessToken, scope) }
    val detailController = remember(accessToken) { DetailController(DetailRepository(apiClient), accessToken, scope) }
    val playerController = remember(accessToken) {
        // The playback repository is given the device name from deviceInfo.
        PlayerController(PlaybackRepository(apiClient, deviceName = deviceInfo.name), accessToken, scope)
    }
    val settingsController = remember(accessToken) {
        SettingsController(SettingsRepository(apiClient), accessToken, releaseVersionCode, scope)
    }

    // These three values are the whole navigation state: detailRoutes is a stack whose last entry
    // is shown, and a non-null playback covers everything.
    var destination by remember { mutableStateOf(VodDestination.Home) }
    val detailRoutes = remember { mutableStateListOf<DetailRoute>() }
    var playback by remember { mutableStateOf<PlaybackRoute?>(null) }

    // The rail lists the server's libraries, and the watch list backs the hero's Watch Later.
    LaunchedEffect(accessToken) {
        // Both calls run from one effect keyed on the token, so a new token reloads both.
        libraryController.load()
        watchListController.load()
    }
    // This is null when no detail page is open.
    val topRoute = detailRoutes.lastOrNull()
    // The effect runs when the top route changes and when the player opens or closes. The first
    // branch needs playback to be null, so details are not reopened while the player shows.
    LaunchedEffect(topRoute, playback) {
        if (topRoute != null && playback == null) {
            // Reopened after the player closes, once its final save has landed, so the details
            // show the resume position just saved.
            playerController.lastSave?.join()
            // open is called for each new top route, and again each time the player closes over
            // it.
            detailController.open(topRoute)
        } else if (topRoute == null && destination == VodDestination.WatchLater) {
            // A title saved or removed on the details just closed shows here.
            watchListController.load(force = true)
        }
    }

    // Items whose id is not numeric yield no route and are ignored.
    val openItem: (MediaItem) -> Unit = { item -> item.detailRoute()?.let(detailRoutes::add) }
    // Setting playback is enough: the next composition returns early into the player.
    val play: (PlaybackRoute) -> Unit = { route -> playback = route }

    // The handler is enabled only when there is something to close, so at the bottom of the stack
    // Back falls through to outer handlers. The player closes before any detail page.
    BackHandler(enabled = playback != null || detailRoutes.isNotEmpty()) {
        if (playback != null) playback = null else detailRoutes.removeAt(detailRoutes.lastIndex)
    }

    val playing = playback
    // Remembered state above this point survives playback, while everything composed below leaves
    // composition. A detail page therefore re-enters composition on return and takes first focus
    // again.
    if (playing != null) {
        PlayerScreen(route = playing, controller = playerController, onClose = { playback = null })
        return
    }

    // The as? casts give null for any state but Ready, which leaves the rail without libraries and
    // makes isSaved false.
    val libraryState = libraryController.state as? LibraryUiState.Ready
    val watchList = watchListController.state as? WatchListUiState.Ready
    // An item counts as saved when one with the same id is in the loaded watch list.
    val isSaved: (MediaItem) -> Boolean = { item -> watchList?.items.orEmpty().any { it.id == item.id } }
    Row(modifier = Modifier.fillMaxSize()) {
        // Picking any destination or library clears the detail stack first, so the rail always
        // leads to a top-level screen.
        SideRail(
            selectedDestination = destination,
            libraries = libraryState?.data?.libraries.orEmpty(),
            selectedLibraryId = libraryState?.selectedLibrary?.id,
            selectedLibraryQuery = libraryState?.selectedLibrary?.name,
            navigationRailMode = uiPreferences.navigationRailMode,
            motionIntensity = uiPreferences.motionIntensity,
            onDestinationSelected = { selected ->
                detailRoutes.clear()
                destination = selected
                // Titles saved or removed from their details since the last load show up here.
                if (selected == VodDestination.WatchLater) watchListController.load(force = true)
            },
            onLibrarySelected = { libraryId, libraryQuery ->
                detailRoutes.clear()
                destination = VodDestination.Libraries
                libraryController.openLibrary(libraryId, libraryQuery.orEmpty())
            },
        )
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
            // While a detail route is open, it replaces the destination screen, which stays out of
            // composition until the stack is empty.
            if (topRoute != null) {
                DetailScreen(
                    controller = detailController,
                    uiPreferences = uiPreferences,
                    onMediaSelected = openItem,
                    onOpenRoute = detailRoutes::add,
                    onPlay = play,
                    onBack = { detailRoutes.removeAt(detailRoutes.lastIndex) },
                )
            } else {
                when (destination) {
                    // Home's Watch Later button depends on isSaved: a saved hero is removed and
                    // any other is saved. The message shown comes from the watch list state.
                    VodDestination.Home -> HomeScreen(
                        controller = homeController,
                        profileName = authSession.activeProfile?.name,
                        watchLaterMessage = watchList?.infoMessage,
                        isSaved = isSaved,
                        motionIntensity = uiPreferences.motionIntensity,
                        onPlay = { item ->
                            // Series have no single stream, so their Play opens the series page.
                            if (item.type == MediaType.Series || item.id.toIntOrNull() == null) {
                                // Non-numeric ids land here too, and openItem finds no route for
                                // them, so Play does nothing for such items.
                                openItem(item)
                            } else {
                                // The subtitle is the season and episode label, or the eyebrow
                                // when there is none.
                                play(item.playbackRoute(subtitle = item.seasonEpisode ?: item.eyebrow))
                            }
                        },
                        onMediaSelected = openItem,
                        onWatchLater = { hero -> if (isSaved(hero)) watchListController.remove(hero) else watchListController.save(hero) },
                        onOpenSettings = { destination = VodDestination.Settings },
                    )
                    VodDestination.Search -> SearchScreen(controller = searchController, onMediaSelected = openItem)
                    VodDestination.WatchLater -> WatchListScreen(controller = watchListController, onMediaSelected = openItem)
                    // A Settings value saved for a different profile is ignored, and medium is
                    // used when neither source has a size.
                    VodDestination.Libraries -> LibraryScreen(
                        controller = libraryController,
                        // A grid size saved in Settings applies at once; otherwise the session's.
                        gridSize = settingsController.state.profileSettings
                            ?.takeIf { it.profileId == authSession.activeProfileId }?.libraryGridSize
                            ?: authSession.activeProfile?.libraryGridSize ?: "medium",
                        motionIntensity = uiPreferences.motionIntensity,
                        onMediaSelected = openItem,
                    )
                    VodDestination.Settings -> SettingsScreen(
                        session = authSession,
                        controller = settingsController,
                        deviceInfo = deviceInfo,
                        apiBaseUrl = baseUrl,
                        appVersionLabel = appVersionLabel,
                        releaseVersionCode = releaseVersionCode,
                        uiPreferences = uiPreferences,
                        onUiPreferencesChange = onUiPreferencesChange,
                        onSwitchProfile = onSwitchProfile,
                        onLogout = onLogout,
                    )
                }
            }
        }
    }
}

/** A series opens its series page; every other item with a numeric id opens its video page. */
private fun MediaItem.detailRoute(): DetailRoute? {
    // A non-numeric id returns null, so nothing is pushed.
    val numericId = id.toIntOrNull() ?: return null
    // A series item uses its seriesId when set, and otherwise its own id.
    return if (type == MediaType.Series) DetailRoute.Series(seriesId ?: numericId) else DetailRoute.Video(numericId)
}
