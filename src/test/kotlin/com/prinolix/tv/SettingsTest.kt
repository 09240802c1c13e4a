/*
 * Runs the settings jobs end to end: TvDriver signs in and clicks through Settings, and each check
 * then reads back what the server stored by calling its API with the token the app saved. Every
 * test gets a fresh server and driver from the field initialisers. tearDown closes the driver
 * before stopping the server, so replies still in flight reach the main looper first.
 */
package com.prinolix.tv

import com.prinolix.tv.auth.TokenStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 5 and 13-17: the settings sections, switching profile and signing out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * Listens on the port named by BuildConfig's API URL, which is the one the app under test
     * calls.
     */
    private val server = TvDriver.startServer()
    private val tv = TvDriver()
    /**
     * A getter, so each use builds a new TokenStore over the application instead of holding one
     * across sign-out and restarts.
     */
    private val tokenStore get() = TokenStore(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        tv.close()
        server.stop()
    }

    /**
     * Reads the signed-in session from the server with the stored token; the preference and
     * profile checks below look inside its data object.
     */
    private fun serverSession(): JSONObject =
        tv.api("session", token = tokenStore.getAccessToken()).getJSONObject("data")

    @Test
    fun trustedPinStartupProfileIsSavedAndSignsTheNextStartStraightIn() {
        tv.signIn().click("Settings")
        tv.waitForText("Startup Profile").click("Alex Morgan")
        tv.waitForText("Enter Alex Morgan's 4-digit PIN")
        "123".forEach { tv.click(it.toString()) }
        tv.click("Trust This TV")
        tv.waitForText("Enter the 4-digit startup profile PIN.").click("4").click("Trust This TV")
        tv.waitForText("Startup profile saved.")
        assertTrue(tv.hasText("Alex Morgan: trusted until"))
        val preference = serverSession().getJSONObject("device_preference")
        // Profile 1 is Alex Morgan, so the auto-login and trusted profiles both point at the
        // profile just unlocked.
        assertEquals(1, preference.getInt("auto_login_profile_id"))
        assertEquals(1, preference.getInt("trusted_profile_id"))

        // Sign Out forgets the token; the next sign-in on this TV lands in Alex Morgan, no PIN.
        tv.click("Sign Out")
        tv.waitForText("Pair This TV")
        assertNull(tokenStore.getAccessToken())
        // Signs in again through the API and stores the new token, so the restart restores a
        // session instead of showing pairing.
        tv.storeToken("demo", "demo1234")
        tv.restart()
        tv.waitForText("Featured")
        assertTrue(tv.hasText("Alex Morgan"))
        assertFalse(tv.hasText("Who's watching?"))
    }

    @Test
    fun libraryDefaultIsSavedAndDisplayChangeNarrowsTheRailAcrossRestarts() {
        tv.signIn().click("Settings").click("Library Defaults")
        tv.waitForText("Grid size").click("Large")
        tv.waitForText("Profile library defaults saved.").click("Display")
        tv.waitForText("Navigation rail")
        assertTrue(tv.hasText("LIBRARIES"))
        // Compact drops the LIBRARIES heading from the rail, and the wait keeps pumping until the
        // heading is gone.
        tv.click("Compact").waitUntil(what = "a compact rail") { !tv.hasText("LIBRARIES") }

        tv.restart()
        tv.waitForText("Featured")
        assertFalse(tv.hasText("LIBRARIES"))
        val sam = serverSession().getJSONArray("profiles").let { profiles ->
            (0 until profiles.length()).map(profiles::getJSONObject).first { it.getString("name") == "Sam" }
        }
        // The Large button was saved on Sam, the signed-in profile, as the lowercase value large.
        assertEquals("large", sam.getString("library_grid_size"))

        tv.click("Settings")
        tv.waitForText("Switch Profile").click("Switch Profile")
        tv.waitForText("Who's watching?")
    }

    @Test
    fun updateCheckFollowsTheChannelAndDiagnosticsSpotABadToken() {
        tv.signIn().click("Settings").click("App & Updates")
        tv.waitForText("Update channel").click("Check for Update")
        tv.waitForText("App is up to date.")
        assertFalse(tv.hasText("0.4.0-beta.1"))
        tv.click("Beta").click("Check for Update")
        tv.waitForText("Release 0.4.0-beta.1 (beta)")
        assertTrue(tv.hasText("Faster library paging"))

        tv.click("Diagnostics")
        tv.waitForText("Run Diagnostics").click("Run Diagnostics")
        tv.waitForText("Session valid: Yes")
        // Signs the app's token out on the server while it stays in TokenStore. Diagnostics can
        // then still reach the API but finds the session invalid.
        tv.api("auth/logout", JSONObject(), token = tokenStore.getAccessToken())
        tv.click("Run Diagnostics")
        tv.waitForText("Session valid: No")
        assertTrue(tv.hasText("API reachable: Yes") && tv.hasText("Update check: Yes"))
        assertTrue(tv.hasText("Your session has expired. Sign in again."))
    }
}
