/*
 * Checks the app's auth, browse, settings and playback repositories directly against a
 * VodApiStubServer started in-process on a free port, with no UI involved. startServer builds the
 * server, client, token store and repositories before each test, and stopServer shuts the server
 * down after it. Tests run their suspend calls under runBlocking. signIn logs in through
 * AuthRepository, which also saves the token, and pair acts as the person answering a code on the
 * server's pairing page.
 */
package com.prinolix.tv.data

import com.prinolix.tv.api.VodApiClient
import com.prinolix.tv.api.VodApiException
import com.prinolix.tv.auth.AuthRepository
import com.prinolix.tv.auth.TokenStore
import com.prinolix.tv.model.DeviceMetadata
import com.prinolix.tv.model.DeviceTokenResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vodapi.VodApiStubServer

/**
 * The rules the jobs rest on, checked through the app's own repositories against the stand-in VOD
 * API started in-process on a free port.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private lateinit var server: VodApiStubServer
    private lateinit var api: VodApiClient
    private lateinit var tokens: TokenStore
    private lateinit var auth: AuthRepository
    private lateinit var browse: BrowseRepository
    /**
     * The same device description goes to every AuthRepository built here.
     */
    private val device = DeviceMetadata("test-tv", "Test TV", "android_tv", "0.3.0")

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; baseUrl then names it, and the client and the
        // checks below use that address.
        server = VodApiStubServer().start(0)
        api = VodApiClient(server.baseUrl)
        tokens = TokenStore(RuntimeEnvironment.getApplication())
        auth = AuthRepository(api, tokens, device)
        browse = BrowseRepository(api)
    }

    @After
    fun stopServer() {
        // restoreSessionClearsTheTokenOnlyOn401 stops the server itself, so a failure from
        // stopping it again is ignored.
        runCatching { server.stop() }
    }

    // ---- pairing and sign-in -----------------------------------------------------------------

    @Test
    fun deviceCodeIsPendingUntilApprovedThenSavesTheToken() = runBlocking {
        val challenge = auth.requestDeviceCode()
        assertEquals("${server.baseUrl}/pair", challenge.verificationUri)
        // Before approval the poll reports Pending and saves nothing.
        assertEquals(DeviceTokenResult.Pending, auth.pollDeviceToken(challenge.deviceCode))
        assertNull(tokens.getAccessToken())

        pair(challenge.userCode, "approve")
        val approved = auth.pollDeviceToken(challenge.deviceCode) as DeviceTokenResult.Approved
        assertEquals(approved.session.accessToken, tokens.getAccessToken())
        assertEquals("demo", approved.session.user?.username)
        assertTrue(approved.session.profileSelectionRequired)
    }

    @Test
    fun deniedDeviceCodeIsRejectedWithTheServerMessage() = runBlocking {
        val challenge = auth.requestDeviceCode()
        pair(challenge.userCode, "deny")
        // A denied code turns into Rejected carrying the server's own message, and still no token
        // is saved.
        assertEquals(DeviceTokenResult.Rejected("The sign-in request was denied."), auth.pollDeviceToken(challenge.deviceCode))
        assertNull(tokens.getAccessToken())
    }

    @Test
    fun restoreSessionClearsTheTokenOnlyOn401() = runBlocking {
        tokens.saveAccessToken("stale-token")
        // The server refuses the unknown token, so restoreSession returns null and forgets it.
        assertNull(auth.restoreSession())
        assertNull(tokens.getAccessToken())

        val token = auth.login("demo", "demo1234").accessToken
        assertEquals(token, auth.restoreSession()?.accessToken)
        server.stop()
        // With the server down the failure is an IOException rather than a refusal, so the good
        // token stays stored.
        assertThrows(IOException::class.java) { runBlocking { auth.restoreSession() } }
        assertEquals(token, tokens.getAccessToken())
    }

    @Test
    fun loginWithAWrongPasswordThrowsTheServerMessage() {
        // The server's error text becomes the exception message, and a failed login stores no
        // token.
        val error = assertThrows(VodApiException::class.java) { runBlocking { auth.login("demo", "wrong") } }
        assertEquals("Incorrect username or password.", error.message)
        assertNull(tokens.getAccessToken())
    }

    @Test
    fun profileWithAPinNeedsTheRightPin() = runBlocking {
        auth.login("demo", "demo1234")
        val error = assertThrows(VodApiException::class.java) { runBlocking { auth.selectProfile(1, "0000") } }
        assertEquals("Incorrect PIN for Alex Morgan.", error.message)

        assertEquals(1, auth.selectProfile(1, "1234").activeProfile?.id)
        // While the PIN profile is active, clearing the selection without its PIN is refused; with
        // 1234 it clears, and no profile is active.
        assertThrows(VodApiException::class.java) { runBlocking { auth.clearProfileSelection() } }
        assertNull(auth.clearProfileSelection("1234").activeProfileId)
    }

    @Test
    fun jsonNullTrustedUntilReadsAsNoTrust() = runBlocking {
        // A server that sends JSON null for an untrusted device, where the stand-in leaves the key out.
        val nullUntil = VodApiClient(server.baseUrl, OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = JSONObject(response.body!!.string())
            body.getJSONObject("data").getJSONObject("device_preference").put("trusted_until", JSONObject.NULL)
            response.newBuilder().body(body.toString().toResponseBody()).build()
        }.build())
        val token = signIn()
        // The settings update and the session restore each parse the preference, and each must map
        // JSON null to a null trustedUntil.
        assertNull(SettingsRepository(nullUntil).updateDevicePreference(token, 2, false, null).trustedUntil)
        assertNull(AuthRepository(nullUntil, tokens, device).restoreSession()!!.devicePreference.trustedUntil)
    }

    // ---- browse ------------------------------------------------------------------------------

    @Test
    fun libraryItemsPageAndNarrowByLetter() = runBlocking {
        val token = signIn()
        val movies = browse.loadLibraries(token).libraries.first { it.name == "Movies" }

        val first = browse.loadLibraryItems(token, movies.id)
        // Pages hold 48 items, so two pages means a total from 49 to 96. Page 2 holds the rest,
        // for example 12 when the total is 60, with no item repeated from page 1.
        assertEquals(48, first.items.size)
        assertEquals(2, first.pages)
        val second = browse.loadLibraryItems(token, movies.id, page = 2)
        assertEquals(first.total - 48, second.items.size)
        assertTrue(second.items.none { item -> first.items.any { it.id == item.id } })

        // A letter narrows the list to titles starting with S, sorted by title, and to fewer items
        // than the whole library.
        val letter = browse.loadLibraryItems(token, movies.id, sort = "title", letter = "S")
        assertTrue(letter.total in 1 until first.total)
        assertTrue(letter.items.all { it.title.startsWith("S") })
        assertEquals(letter.items.map { it.title }.sorted(), letter.items.map { it.title })
    }

    @Test
    fun searchRailsKeepTheirOrderAndDropEmptySections() = runBlocking {
        val token = signIn()
        // Spaces around the query are trimmed, and all five rows come back in a fixed order.
        val all = browse.search(token, " star ")
        assertEquals("star", all.query)
        assertEquals(listOf("Top Results", "Films", "Series", "Episodes", "People"), all.rows.map { it.title })
        // The top count equals the items across every row after Top Results.
        assertEquals(all.rows.drop(1).sumOf { it.items.size }, all.counts["top"])

        val some = browse.search(token, "harbor")
        // harbor matches no episodes or people, so those rows are dropped while the rest keep
        // their order.
        assertEquals(listOf("Top Results", "Films", "Series"), some.rows.map { it.title })
    }

    @Test
    fun watchListAddAndRemoveRoundTrip() = runBlocking {
        val token = signIn()
        browse.setWatchList(token, 5, true)
        browse.setWatchList(token, 1005, true)
        // Adding 1005 a second time leaves one entry, and the newest addition lists first, so 1005
        // comes before 5.
        browse.setWatchList(token, 1005, true)
        assertEquals(listOf("1005", "5"), browse.loadWatchList(token).items.map { it.id })
        assertEquals(listOf("Starboard"), browse.loadWatchList(token, query = "harbor lights").items.map { it.title })

        browse.setWatchList(token, 5, false)
        assertEquals(listOf("1005"), browse.loadWatchList(token).items.map { it.id })
    }

    // ---- playback ----------------------------------------------------------------------------

    @Test
    fun secondSessionOverTheStreamLimitIsStopped() = runBlocking {
        val playback = PlaybackRepository(api)
        // Two sessions for solo, whose stream limit the server reports as 1.
        val first = signIn("solo")
        val second = signIn("solo")
        assertTrue(playback.start(first, 3).streamUrl.startsWith("${server.baseUrl}/stream/3.wav"))

        // The first session's progress on video 3 counts as the one active playback.
        val playing = playback.saveProgress(first, 3, 10, paused = false)
        assertFalse(playing.stopPlayback)
        // Playing 4 from the second session would be a second stream, so the server tells it to
        // stop and reports limit 1 with 1 active.
        val over = playback.saveProgress(second, 4, 5, paused = false)
        assertTrue(over.stopPlayback)
        assertEquals(1, over.limit)
        assertEquals(1, over.activePlaybacks)
        assertFalse(playback.saveProgress(first, 3, 20, paused = false).stopPlayback)
    }

    @Test
    fun statusRevokesPlaybackOnceTheSessionIsSignedOut() = runBlocking {
        val playback = PlaybackRepository(api)
        val token = signIn()
        assertFalse(playback.status(token, 3).revoke)
        assertTrue(playback.status(token, 3, refreshStream = true).streamUrl!!.contains("/stream/3.wav"))

        auth.logout()
        // After logout the status for the same token tells the player to revoke playback.
        assertTrue(playback.status(token, 3).revoke)
    }

    /**
     * Each test user's password is its name followed by 1234, so demo signs in with demo1234 and
     * solo with solo1234.
     */
    private suspend fun signIn(user: String = "demo"): String = auth.login(user, "${user}1234").accessToken!!

    /** Approves or denies a code on the server's verification page, as a person would. */
    private fun pair(userCode: String, action: String) {
        val connection = URL("${server.baseUrl}/pair").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The user code is URL-encoded for the form body, and the account is always demo.
        val form = "code=${URLEncoder.encode(userCode, "UTF-8")}&username=demo&password=demo1234&action=$action"
        connection.outputStream.use { it.write(form.toByteArray()) }
        // Asserting 200 makes a failed approval or denial fail the calling test at once.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }
}
