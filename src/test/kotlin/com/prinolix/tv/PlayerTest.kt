/*
 * Runs playback scenarios while the app talks to ApiRecorder. ApiRecorder listens on the port of
 * the configured API base URL and forwards each call to a VodApiStubServer on an OS-chosen port.
 * Every forwarded call is kept as text. The tests parse the progress POSTs for video 2 out of
 * those records and check their paused flags and times alongside the texts on screen. ApiRecorder
 * can also rewrite one playback-start answer so that it hands out a stream URL the stub does not
 * serve, which forces the player's recovery path. tearDown closes the driver first, then the
 * recorder, then the stub.
 */
package com.prinolix.tv

import com.prinolix.tv.auth.TokenStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vodapi.VodApiStubServer

/** Job 12: playback with saved progress, status polling, stream recovery and the stream limit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    /**
     * Port 0 lets the OS pick a free port. The recorder reads the resulting baseUrl as its
     * forwarding target.
     */
    private val server = VodApiStubServer().start(0)
    private val api = ApiRecorder(server.baseUrl)
    private val tv = TvDriver()

    @After
    fun tearDown() {
        tv.close()
        api.stop()
        server.stop()
    }

    @Test
    fun movieSavesGrowingProgressPausesAndResumesWhereItWasClosed() {
        play().pump(2_500)
        tv.click("Pause").waitForText("Play")
        // The first save comes at start with paused 0, and the second comes on Pause with paused
        // 1. After 2 500 ms of pumping, the second save's time must be at least 2 above the first.
        val (start, pause) = progress(2)
        assertEquals(0, start.getInt("paused"))
        assertEquals(1, pause.getInt("paused"))
        assertTrue("$start then $pause", pause.getInt("time") >= start.getInt("time") + 2)
        tv.click("Play").waitForText("Pause").pump(1_500)
        tv.click("Close").waitForText("Add to Watch Later")
        // The fourth save, at index 3, is the one sent on Close. Its time must be later than the
        // paused one.
        val closed = progress(4)[3]
        assertTrue("$pause then $closed", closed.getInt("time") > pause.getInt("time"))
        // Opened again, the details carry the saved position, so Play resumes there.
        tv.click("Back").waitForText("Details").click("Details").waitForText("Add to Watch Later").click("Play")
        tv.waitForText("Pause")
        val replay = progress(5)[4]
        // The fifth save is the replay's first. It must fall within one second after the closed
        // position, for example 7 or 8 when the close saved 7.
        assertTrue("$closed then $replay", replay.getInt("time") in closed.getInt("time")..closed.getInt("time") + 1)
    }

    @Test
    fun revokedSessionEndsPlaybackWithTheServersMessage() {
        play()
        // Ends the app's own session on the server, using the token the app stored.
        tv.api("auth/logout", JSONObject(), tv.storedToken())
        // Resuming polls the status at once, as the next periodic poll would.
        tv.click("Pause").waitForText("Play").click("Play")
        tv.waitForText("This session has ended. Sign in again to keep watching.")
        assertTrue(tv.hasText("Retry") && tv.hasText("Back"))
    }

    @Test
    fun secondPlaybackOverTheAccountsLimitIsStopped() {
        // Another device logs in as solo and posts progress for video 5. That takes up the
        // account's single stream before the app tries to play.
        val other = tv.api("auth/login", JSONObject().put("username", "solo").put("password", "solo1234").put("device_uid", "living-room"))
            .getJSONObject("data").getString("access_token")
        tv.api("playback/5/progress", JSONObject().put("time", 60).put("paused", 0), other)
        // The player never reaches Pause here, so the helper must not wait for it.
        play(user = "solo", profile = "Jordan Lee", waitForPlaying = false)
        tv.waitForText("Playback limit reached. This account allows 1 stream.")
    }

    @Test
    fun streamErrorIsRecoveredWithAFreshStreamUrl() {
        // Only the next /start answer is altered, because forward clears the flag after rewriting
        // it once.
        api.breakStreams = true
        play(waitForPlaying = false).waitForText("Recovering stream...")
        tv.waitForText("Pause")
        // Recovery asks for exactly one refreshed stream through the status call.
        val refresh = api.calls.filter { it.startsWith("GET /api/v1/playback/2/status?refresh_stream=1") }
        assertEquals(1, refresh.size)
        // The player saved the error at its position before asking for the replacement stream.
        assertTrue(progress(1).first().has("player_error_code"))
    }

    /** Signs in, opens the home hero's details (Starfall Protocol) and presses Play there. */
    private fun play(user: String = "demo", profile: String = "Sam", waitForPlaying: Boolean = true): TvDriver {
        tv.signIn(user, "${user}1234", profile).waitForText("Details").click("Details")
        tv.waitForText("Add to Watch Later").click("Play")
        return if (waitForPlaying) tv.waitForText("Pause") else tv
    }

    /** The progress bodies the app sent for Starfall Protocol, once there are [count]. */
    private fun progress(count: Int): List<JSONObject> {
        // Waits for at least count saves and returns all of them, so the list may be longer than
        // count.
        tv.waitUntil(what = "$count progress saves") { saves().size >= count }
        return saves()
    }

    /**
     * The space after "progress" separates the path from the body, and the JSON body is parsed
     * from what follows it.
     */
    private fun saves() = api.calls.filter { it.startsWith("POST /api/v1/playback/2/progress ") }
        .map { JSONObject(it.substringAfter("progress ")) }

    private fun TvDriver.storedToken() = TokenStore(activity).getAccessToken()

    /**
     * Sits on the app's API port in front of the stand-in and records every call as "METHOD
     * path?query body"; while [breakStreams] is set, playback starts hand out a stream URL that
     * the stand-in does not serve.
     */
    private class ApiRecorder(private val target: String) {
        // Handler threads append to this list while the test thread reads it, so the list is
        // synchronized.
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

        // Set by the test thread, and read and cleared on handler threads.
        @Volatile var breakStreams = false
        private val client = OkHttpClient()
        private val executor: ExecutorService = Executors.newCachedThreadPool()
        // Binds loopback at the port of VOD_API_BASE_URL, so the app's requests land here instead
        // of at the stub.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.VOD_API_BASE_URL).port), 0).apply {
            executor = this@ApiRecorder.executor
            // use closes each exchange when forward returns or throws.
            createContext("/") { ex -> ex.use(::forward) }
            start()
        }

        private fun forward(ex: HttpExchange) {
            val body = ex.requestBody.readBytes()
            calls += "${ex.requestMethod} ${ex.requestURI} ${body.decodeToString()}"
            val request = Request.Builder().url(target + ex.requestURI)
                .method(ex.requestMethod, if (ex.requestMethod == "GET") null else body.toRequestBody("application/json".toMediaTypeOrNull()))
            // Authorization is the only request header copied to the stub.
            ex.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
            client.newCall(request.build()).execute().use { response ->
                var bytes = response.body!!.bytes()
                // Only the path ending in /start is rewritten, and only while the flag is set.
                if (breakStreams && ex.requestURI.path.endsWith("/start")) {
                    // The stand-in answers through Android's org.json, which writes "/" as "\/".
                    bytes = bytes.decodeToString().replace("\\/stream\\/", "\\/stream\\/missing-").toByteArray()
                    breakStreams = false
                }
                ex.responseHeaders.add("Content-Type", response.header("Content-Type") ?: "application/json")
                // HttpServer takes -1 as "no response body"; otherwise the exact byte length is
                // declared.
                ex.sendResponseHeaders(response.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            }
        }

        fun stop() {
            // Stops at once, without waiting for open exchanges, and then shuts down the handler
            // threads.
            server.stop(0)
            executor.shutdownNow()
        }
    }
}
