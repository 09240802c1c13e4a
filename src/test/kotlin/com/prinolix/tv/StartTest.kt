/*
 * Covers the first screens of the app: pairing by device code, username sign-in, a restored token
 * with a PIN profile, and the home screen with its hero. Each test starts a fresh server and
 * TvDriver. It either launches with no token or first stores one through the server's login.
 * Results are read from the texts on screen, the drawn bitmap, the artwork cache or the server's
 * API.
 */
package com.prinolix.tv

import android.graphics.Color
import android.view.KeyEvent
import com.prinolix.tv.auth.TokenStore
import com.prinolix.tv.ui.components.ArtworkMemoryCache
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1-4, 6, 7 and 18: the start, pairing, sign-in, profiles, home and the side rail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val server = TvDriver.startServer()
    private val tv = TvDriver()

    @After
    fun tearDown() {
        tv.close()
        server.stop()
    }

    @Test
    fun pairingWithoutTokenReachesProfilesOnceApprovedOnTheServer() {
        tv.launch().waitForText("Pair This TV").click("Pair This TV").waitForText("Waiting for approval")
        val code = shownCode()
        assertTrue(tv.hasText("/pair"))
        // Refresh Code must show a different code: the wait passes only once a code is on screen
        // and it is not the earlier one.
        tv.click("Refresh Code").waitUntil(what = "a new code") { shownCode() !in listOf(null, code) }
        // Approves the code now shown through the server's pairing form, which answers 200.
        assertEquals(200, tv.answerPairing(shownCode()!!))
        tv.waitForText("Who's watching?", timeoutMs = 15_000)
        assertNotNull(TokenStore(RuntimeEnvironment.getApplication()).getAccessToken())
    }

    /**
     * Finds the first on-screen text made of two groups of four capital letters joined by a
     * hyphen, or null when there is none.
     */
    private fun shownCode() = tv.texts().firstOrNull { Regex("^[A-Z]{4}-[A-Z]{4}$").matches(it) }

    @Test
    fun deniedPairingEndsWithTheServersMessage() {
        tv.launch().waitForText("Pair This TV").click("Pair This TV").waitForText("Waiting for approval")
        tv.answerPairing(shownCode()!!, action = "deny")
        tv.waitForText("The sign-in request was denied.", timeoutMs = 15_000)
        assertTrue(tv.hasText("Pair This TV"))
    }

    @Test
    fun loginRefusesBlankFieldsLocallyAndShowsTheServersError() {
        tv.launch().waitForText("Use Username Login").click("Use Username Login").waitForText("Sign In")
        tv.click("Sign In").waitForText("Enter a username and password.")
        tv.typeInto("Username", "demo").typeInto("Password", "wrong").click("Sign In")
        tv.waitForText("Incorrect username or password.")
        // The password field now shows the five typed characters of wrong as five bullets, so it
        // is found by that text and replaced with the right password.
        tv.typeInto("\u2022\u2022\u2022\u2022\u2022", "demo1234").click("Sign In").waitForText("Who's watching?")
    }

    @Test
    fun restoredTokenSkipsSignInAndPinProfileNeedsAllFourDigits() {
        tv.storeToken("demo", "demo1234")
        tv.launch().waitForText("Who's watching?")
        assertFalse(tv.hasText("Pair This TV"))
        tv.click("Alex Morgan").waitForText("Unlock")
        // Two digits are too few, so Unlock gives the 4-digit prompt.
        tv.click("1").click("2").click("Unlock").waitForText("Enter the 4-digit PIN.")
        // Two Deletes clear those digits, so 9999 goes in as a full but wrong PIN.
        tv.click("Delete").click("Delete").click("9").click("9").click("9").click("9").click("Unlock")
        tv.waitForText("Incorrect PIN for Alex Morgan.")
        tv.click("Back").waitForText("Who's watching?").click("Alex Morgan").waitForText("Unlock")
        "1234".forEach { tv.click(it.toString()) }
        tv.click("Unlock").waitForText("Home").waitForText("Alex Morgan")
    }

    @Test
    fun homeShowsHeroRailsLibrariesArtworkAndActsOnTheHero() {
        val token = tv.storeToken("demo", "demo1234")
        // Sam opens straight to home with no PIN screen.
        tv.launch().waitForText("Sam").click("Sam").waitForText("Featured").waitForText("Recently Added")
        for (library in listOf("Movies", "TV Shows", "Concerts", "Family")) tv.waitForText(library)
        // A card without focus has a faint edge: its top border is barely lighter than the artwork.
        val card = tv.waitForText("Moonbeam Mechanics").bounds("Moonbeam Mechanics")
        val shot = tv.bitmap()
        // Brightness is the sum of red, green and blue at the card's horizontal centre, from 0 to
        // 765.
        fun light(y: Float) = shot.getPixel(card.center.x.toInt(), y.toInt()).let { Color.red(it) + Color.green(it) + Color.blue(it) }
        // The top edge may be at most 89 brighter than 4 pixels inside it: 300 against 240 passes,
        // while 300 against 200 fails.
        assertTrue(light(card.top) - light(card.top + 4) < 90)
        // Artwork comes from the server's URLs, or from data URIs, into the memory cache.
        val hero = tv.api("home", token = token).getJSONObject("data").getJSONObject("hero")
        tv.waitUntil(what = "the hero backdrop") { ArtworkMemoryCache.get(hero.getString("backdrop_url")) != null }
        // Reads a red PNG from the stubs folder and wraps it as a base64 data URI, which load must
        // turn into a non-null result.
        val dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(File("stubs/art/red.png").readBytes())
        assertNotNull(runBlocking { ArtworkMemoryCache.load(dataUri) })
        // The hero plays, and once Back closes the player its saved progress makes it the resume
        // hero; it also saves to and removes from the watch list, and opens its details.
        tv.click("Play").waitForText("Pause").pump(1_500)
        tv.key(KeyEvent.KEYCODE_BACK).waitForText("Resume Watching")
        tv.click("Save to Watch Later").waitForText("Saved to Watch Later.")
        val saved = tv.api("watch-list", token = token).getJSONObject("data").getJSONArray("videos")
        // The newest entry lists first in the watch list, so entry 0 is the hero just saved.
        assertEquals(hero.getString("key"), saved.getJSONObject(0).getString("key"))
        tv.click("Remove from Watch Later").waitForText("Removed from Watch Later.").waitForText("Save to Watch Later")
        tv.click("Details").waitForText("Add to Watch Later")
    }
}
