/*
 * Checks the video, series, person and genre pages end to end through TvDriver against a stub
 * server. Server-side effects are read back with a separately logged-in token for the same
 * profile. The last test builds DetailController directly. An OkHttp interceptor there holds one
 * detail request, so the older route's answer arrives after the newer route is already shown. The
 * test then checks that the newer route stays on screen.
 */
package com.prinolix.tv

import android.view.KeyEvent
import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.data.DetailRepository
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.ui.screens.detail.DetailController
import com.prinolix.tv.ui.screens.detail.DetailUiState
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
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

/** Job 11: video, series, person and genre pages, plus the controller's stale-route rule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailTest {
    private val server = TvDriver.startServer()
    private val tv = TvDriver()

    @After
    fun tearDown() {
        tv.close()
        server.stop()
    }

    @Test
    fun movieShowsCreditsAndRelatedAndOpensPersonAndGenre() {
        open("Starfall", "Starfall Protocol").waitForText("Cast & Crew")
        assertTrue(tv.hasText("Lila Starling") && tv.hasText("Related") && tv.hasText("Hollow Signal"))
        tv.click("Lila Starling").waitForText("Appearances")
        assertTrue(tv.hasText("ACTING") && tv.hasText("Starfall Protocol"))
        tv.click("Back").waitForText("Cast & Crew").click("Sci-Fi").waitForText("GENRE")
        assertTrue(tv.hasText("Hollow Signal") && tv.hasText("Star Harbor Station"))
    }

    @Test
    fun watchLaterToggleAndRatingReachTheServer() {
        val token = profileToken()
        // Asks the server, not the UI, whether video 2 is saved, on each call.
        fun saved() = tv.api("watch-list?video_id=2", token = token).getJSONObject("data").getBoolean("in_watch_list")
        open("Starfall", "Starfall Protocol").waitForText("Add to Watch Later")
        tv.click("Add to Watch Later").waitForText("Added to Watch Later.")
        assertTrue(saved())
        tv.click("Remove from Watch Later").waitForText("Removed from Watch Later.")
        assertFalse(saved())
        // The "4" button sets the rating. The server's user_rating for video 2 must then read 4.
        tv.click("4").waitForText("Rated 4/5.")
        assertEquals(4, tv.api("videos/2", token = token).getJSONObject("data").getJSONObject("video").getInt("user_rating"))
    }

    @Test
    fun seriesLoadsItsSecondPageOfEpisodes() {
        // The first page shows 50 of the 62 episodes. Load More brings in the remaining 12, and
        // the button disappears because no further page exists.
        open("lights", "Harbor Lights").waitForText("Episodes (50 of 62)")
        assertTrue(tv.hasText("Page 1 of 2"))
        tv.click("Load More").waitForText("Episodes (62 of 62)")
        assertFalse(tv.hasText("Load More"))
    }

    @Test
    fun answerForAnOlderRouteIsDropped() {
        val gate = CountDownLatch(1)
        // Holds the first video's detail request until the newer route has been shown.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.encodedPath.endsWith("/videos/2")) gate.await()
            chain.proceed(chain.request())
        }.build()
        // A parent Job, so the test can wait until every coroutine launched on the controller's
        // scope has completed.
        val job = Job()
        val controller = DetailController(DetailRepository(VodApiClient(BuildConfig.VOD_API_BASE_URL, client)), profileToken(), CoroutineScope(job + Dispatchers.Unconfined))
        controller.open(DetailRoute.Video(2))
        // Video 2 is opened first but is held by the latch, so video 1's answer arrives first.
        controller.open(DetailRoute.Video(1))
        tv.waitUntil(what = "video 1") { controller.state is DetailUiState.VideoReady }
        // Releases the held request, so video 2's answer now arrives last.
        gate.countDown()
        // Waits until the older load has finished, so the assertion below sees the state after the
        // stale answer has been handled.
        tv.waitUntil(what = "the older load to finish") { job.children.none() }
        assertEquals("The Quiet Harbor", (controller.state as DetailUiState.VideoReady).detail.item.title)
    }

    /** Signs in as Sam and opens [title] from the results of searching for [query]. */
    private fun open(query: String, title: String): TvDriver {
        tv.signIn().click("Search").waitForText("Search your library")
        tv.typeInto("Search your library", query).key(KeyEvent.KEYCODE_ENTER).waitForText("results for")
        return tv.click(title)
    }

    /** A token for Sam's profile, whose watch list and ratings the app's session shares. */
    private fun profileToken(): String {
        // A separate device_uid keeps this API login apart from the app's own sign-in.
        val token = tv.api("auth/login", JSONObject().put("username", "demo").put("password", "demo1234").put("device_uid", "detail-test"))
            .getJSONObject("data").getString("access_token")
        tv.api("profiles/select", JSONObject().put("profile_id", 2), token)
        return token
    }
}
