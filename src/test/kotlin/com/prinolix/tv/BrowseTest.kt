/*
 * Checks library browsing, search and Watch Later end to end by driving the app through TvDriver
 * against a stub server started for each test. The UI tests click visible text and wait for text
 * to appear, so each step depends on the labels the screens show. The last test skips the UI. It
 * runs LibraryController on an unconfined scope against SlowBrowseSource, which holds every page
 * request until the test completes it. Because of that, the test decides in which order answers
 * arrive.
 */
package com.prinolix.tv

import android.view.KeyEvent
import com.prinolix.tv.data.BrowseDataSource
import com.prinolix.tv.model.LibraryBrowserData
import com.prinolix.tv.model.LibraryItemsPage
import com.prinolix.tv.model.LibrarySummary
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MediaType
import com.prinolix.tv.model.SearchResults
import com.prinolix.tv.model.WatchListPage
import com.prinolix.tv.ui.screens.browse.LibraryController
import com.prinolix.tv.ui.screens.browse.LibraryUiState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 8-10: libraries, search and Watch Later, plus the library's stale-page rule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseTest {
    /**
     * JUnit builds a fresh instance per test method, so each test gets its own server and driver,
     * created in this order.
     */
    private val server = TvDriver.startServer()
    private val tv = TvDriver()

    @After
    fun tearDown() {
        tv.close()
        server.stop()
    }

    @Test
    fun letterFilterNarrowsTheGridAndSortsAToZ() {
        // The Movies library holds 51 titles, and "Wildflower Transit" is visible on the first
        // load.
        tv.signIn().waitForText("Movies").click("Movies").waitForText("51 titles")
        assertTrue(tv.hasText("Wildflower Transit"))
        // The letter Q narrows the count to 2.
        tv.click("Q").waitForText("2 titles")
        assertTrue(tv.hasText("Quartz Valley") && tv.hasText("Quicksilver Lane"))
        assertFalse(tv.hasText("Wildflower Transit"))
        // The sort stays A-Z once the letter is cleared, so the grid starts with the digits.
        tv.click("Clear Letter").waitForText("51 titles").waitForText("12 Bridges North")
        // Once A-Z order is kept, a W title is no longer among the titles shown at the top of the
        // grid.
        assertFalse(tv.hasText("Wildflower Transit"))
    }

    @Test
    fun loadMoreAppendsTheSecondPage() {
        tv.signIn().waitForText("Movies").click("Movies").waitForText("51 titles")
        // The pager label sits below the grid, so focus has to be moved down before it shows.
        scrollDownTo("Page 1 of 2")
        assertFalse(tv.hasText("The Last Ferry to Oda"))
        // Both texts must be gone: "Page 1 of 2" disappears once the second page is in, and the
        // loading line disappears once the append has finished.
        tv.click("Load More").waitUntil(what = "page 2") { !tv.hasText("Page 1 of 2") && !tv.hasText("Loading more titles") }
        // The oldest title is on page 2, below the first 48.
        scrollDownTo("The Last Ferry to Oda")
    }

    @Test
    fun searchShowsRailsWithCountKeepsRecentSearchesAndClearsHistory() {
        tv.signIn().click("Search").waitForText("Search your library")
        tv.typeInto("Search your library", "harbor").key(KeyEvent.KEYCODE_ENTER)
        tv.waitForText("results for \"harbor\"")
        assertTrue(tv.hasText("Top Results") && tv.hasText("Films") && tv.hasText("Series"))
        tv.click("Clear").waitForText("Recent Searches")
        tv.click("harbor").waitForText("results for \"harbor\"")
        tv.click("Clear").click("Clear History").waitForText("Start a Search")
        assertFalse(tv.hasText("Recent Searches"))
    }

    @Test
    fun watchListFilterNarrowsTheListAndClearRestoresIt() {
        // Logs in through the API as the same demo account and selects profile 2, so titles 1 and
        // 25 are already saved before the app loads the list. The hero added below makes three.
        val token = tv.api("auth/login", JSONObject().put("username", "demo").put("password", "demo1234").put("device_uid", "browse-test"))
            .getJSONObject("data").getString("access_token")
        tv.api("profiles/select", JSONObject().put("profile_id", 2), token)
        for (id in listOf(1, 25)) tv.api("watch-list", JSONObject().put("video_id", id), token)
        // The hero's title is saved from its details after the shell has loaded the list.
        tv.signIn().click("Details").waitForText("Add to Watch Later")
        tv.click("Add to Watch Later").waitForText("Added to Watch Later.")
        tv.click("Watch Later").waitForText("Saved (3)")
        // The filter "harbor" keeps two of the three saved titles.
        tv.typeInto("Filter saved titles", "harbor").click("Apply").waitForText("Saved (2)")
        assertFalse(tv.hasText("Saved (3)"))
        tv.click("Clear").waitForText("Saved (3)")
        // Removed on its details, the title is gone from the list that Back returns to.
        tv.click("Starfall Protocol").waitForText("Remove from Watch Later")
        tv.click("Remove from Watch Later").waitForText("Removed from Watch Later.")
        // Back returns to a list that already reflects the removal made on the details page.
        tv.key(KeyEvent.KEYCODE_BACK).waitForText("Saved (2)")
        assertFalse(tv.hasText("Starfall Protocol"))
    }

    @Test
    fun stalePageAfterAFilterChangeIsDropped() {
        val source = SlowBrowseSource()
        // Dispatchers.Unconfined runs each launched coroutine on the calling thread up to its
        // first suspension. So by the time each controller call below returns, its request is
        // already queued in the source.
        val controller = LibraryController(source, "token", CoroutineScope(Dispatchers.Unconfined))
        // Queues the first page request, which the next line answers.
        controller.load()
        source.answer(page(1, 2, "Recent"))
        // After these two calls the queue holds the page-2 request first and the new letter's
        // page-1 request second. The first answer therefore goes to the stale page-2 request.
        controller.loadNextPage()
        controller.setLetterFilter("q")
        // The page-2 answer arrives after the letter change and must not touch the grid.
        source.answer(page(2, 2, "Old"))
        val pending = controller.state as LibraryUiState.Ready
        // The letter entered as "q" is held upper-cased, and the grid stays empty and loading
        // while the new page is still pending.
        assertTrue(pending.isLoading && pending.items.isEmpty() && pending.selectedLetter == "Q")
        source.answer(page(1, 1, "Quartz"))
        val ready = controller.state as LibraryUiState.Ready
        assertEquals(listOf("Quartz"), ready.items.map(MediaItem::title))
        // The request for the letter page asked for sort "title", which is the A-Z order.
        assertEquals("title", source.sorts.last())
    }

    /** Moves focus down the grid, a row per key, until [text] is on screen. */
    private fun scrollDownTo(text: String) {
        // Presses Down at most 12 times and stops pressing once the text shows. waitForText then
        // waits for the text.
        repeat(12) { if (!tv.hasText(text)) tv.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        tv.waitForText(text)
    }

    /**
     * Builds a one-movie page whose first two MediaItem fields both hold the given title. The
     * total is set equal to the page count.
     */
    private fun page(page: Int, pages: Int, title: String) = LibraryItemsPage(
        items = listOf(MediaItem(title, title, "", MediaType.Movie, "", "", "", "", "", emptyList(), emptyList())),
        page = page,
        pages = pages,
        total = pages,
    )

    /** Holds every library page until the test answers it. */
    private class SlowBrowseSource : BrowseDataSource {
        // Pending requests in arrival order. answer completes the oldest one, and removeFirst
        // throws NoSuchElementException when nothing is pending.
        private val pages = ArrayDeque<CompletableDeferred<LibraryItemsPage>>()
        // The sort argument of every library request, in call order.
        val sorts = mutableListOf<String>()

        fun answer(page: LibraryItemsPage) = pages.removeFirst().complete(page)

        override suspend fun loadLibraries(accessToken: String) =
            LibraryBrowserData(listOf(LibrarySummary(1, "Movies")), emptyList(), emptyList(), "")

        override suspend fun loadLibraryItems(
            accessToken: String, libraryId: Int, query: String, content: String, sort: String,
            letter: String?, page: Int, perPage: Int,
        ): LibraryItemsPage {
            sorts += sort
            // The deferred is queued before await. That lets answer complete it once the call has
            // suspended, even if the awaiting coroutine has since been cancelled.
            return CompletableDeferred<LibraryItemsPage>().also(pages::addLast).await()
        }

        // The tests here never reach these calls; if they were called, error throws
        // IllegalStateException.
        override suspend fun loadWatchList(accessToken: String, query: String, page: Int): WatchListPage = error("unused")
        override suspend fun search(accessToken: String, query: String): SearchResults = error("unused")
        override suspend fun setWatchList(accessToken: String, videoId: Int, inWatchList: Boolean) = Unit
    }
}
