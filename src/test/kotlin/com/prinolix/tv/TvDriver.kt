package com.prinolix.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.prinolix.tv.auth.TokenStore
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import vodapi.VodApiStubServer

/** The TV-sized screen every app test and the start runner use. */
const val TV_QUALIFIERS = "w960dp-h540dp-land-television"

/**
 * Drives MainActivity the way a viewer does, against the stand-in server on BuildConfig's port:
 * remote keys, typed text and waits, reading the texts on screen from the semantics tree. The main
 * looper advances by the wall-clock time that passed, so the player's position follows real time.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class TvDriver(private val baseUrl: String = BuildConfig.VOD_API_BASE_URL) {
    private var controller: ActivityController<MainActivity>? = null
    /**
     * lastPump marks the wall-clock time already handed to the looper; each step advances the
     * looper by the gap since then.
     */
    private var lastPump = System.nanoTime()
    /**
     * A D-pad device with id 1, attached to every key event that key() sends.
     */
    private val remote = InputDeviceBuilder.newBuilder().setId(1).setSources(InputDevice.SOURCE_DPAD).build()
    /**
     * This throws until launch() has run, and again after close().
     */
    val activity: MainActivity get() = controller!!.get()

    fun launch(): TvDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        lastPump = System.nanoTime()
        // The first pump lets the content compose, so root() can find the Compose root. The second
        // lets the focus change settle.
        pump(300)
        leaveTouchMode()
        pump(300)
        return this
    }

    /**
     * A TV has no touchscreen: the window leaves touch mode, as a remote key press makes it do, and
     * its only focusable view, the Compose root, takes focus so D-pad keys reach the app.
     */
    private fun leaveTouchMode() {
        controller!!.windowFocusChanged(true)
        val view = root() as View
        // No public call takes a window out of touch mode, so the private flag is set through
        // reflection. This breaks if the platform renames mAttachInfo or mInTouchMode.
        val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(view)
        attachInfo.javaClass.getDeclaredField("mInTouchMode").apply { isAccessible = true }.setBoolean(attachInfo, false)
        // Listeners are told of the change, as a real mode switch would tell them.
        view.viewTreeObserver.javaClass.getDeclaredMethod("dispatchOnTouchModeChanged", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(view.viewTreeObserver, false)
        view.requestFocus()
    }

    /** Destroys the activity and starts a new one, as a restart of the app does. */
    fun restart(): TvDriver {
        // Pause, stop and destroy run in lifecycle order. With no activity yet, restart() just
        // launches one.
        controller?.pause()?.stop()?.destroy()
        return launch()
    }

    /** Destroys the activity, then lets replies still in flight reach the main looper. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        // The controller is already null, so these steps only run the looper and skip layout.
        pump(500)
    }

    fun pump(millis: Long) {
        // Milliseconds are turned into nanoseconds, e.g. 150 ms is 150_000_000 ns. The do-while
        // runs at least one step, even for 0.
        val end = System.nanoTime() + millis * 1_000_000
        do step() while (System.nanoTime() < end)
    }

    private fun step() {
        // Whole milliseconds only, at least 1. If 23.7 ms passed, the looper moves 23 ms and
        // lastPump moves by exactly 23 ms, so the 0.7 ms carries into the next step instead of
        // being lost.
        val elapsed = ((System.nanoTime() - lastPump) / 1_000_000).coerceAtLeast(1)
        lastPump += elapsed * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed))
        // Robolectric runs no view traversals of its own, so each step lays the Compose root out.
        controller?.let { root().measureAndLayoutForTest() }
        // Sleeping lets network threads deliver replies and lets wall-clock time pass, so every
        // step takes at least 10 ms.
        Thread.sleep(10)
    }

    /** Pumps until [condition] holds; fails with the texts on screen after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", condition: () -> Boolean): TvDriver {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still passes.
            if (System.nanoTime() > end) throw AssertionError("Timed out waiting for $what; screen: ${texts()}")
            step()
        }
        return this
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs, "\"$text\"") { hasText(text) }

    private fun root(): RootForTest {
        fun find(view: View): RootForTest? {
            if (view is RootForTest) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        // The search is depth-first, and the first Compose root found wins.
        return find(activity.window.decorView) ?: throw AssertionError("No Compose root on screen")
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val owner = root().semanticsOwner
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Unmerged nodes keep each text separate, and blank texts are dropped.
     */
    fun texts(): List<String> = nodes(merged = false).flatMap { it.texts() }.filter { it.isNotBlank() }

    /**
     * This is a substring match, so any text that contains [text] counts.
     */
    fun hasText(text: String) = texts().any { it.contains(text) }

    /** The clickable node whose text is exactly [text] (or contains it, when none is). */
    private fun clickable(text: String): SemanticsNode {
        val clickable = nodes(merged = true).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // An exact match is preferred over a longer text that contains [text]. Within each pass,
        // the first node in tree order wins.
        return clickable.firstOrNull { text in it.texts() }
            ?: clickable.firstOrNull { node -> node.texts().any { it.contains(text) } }
            ?: throw AssertionError("Nothing clickable says \"$text\"; screen: ${texts()}")
    }

    /** Clicks the clickable node that says [text]. */
    fun click(text: String): TvDriver {
        // The click action is called directly, with no focus move and no key event.
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        pump(150)
        return this
    }

    fun key(keyCode: Int): TvDriver {
        // With nothing focused, a D-pad key first makes the window focus the Compose root in its
        // direction, which focuses the nearest control there.
        if (activity.window.decorView.findFocus() == null) {
            // Only up and left have a direction of their own; every other key focuses downward.
            val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT)
            root().let { it as View }.requestFocus(direction[keyCode] ?: View.FOCUS_DOWN)
            // This first press only places focus; the key itself is not sent.
            return pump(150).let { this }
        }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Down and up share one timestamp, so the press has no duration.
            val event = KeyEvent(time, time, action, keyCode, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            // From a real D-pad device, as a remote's keys are, so text fields let them move focus.
            shadowOf(event).setDevice(remote)
            activity.dispatchKeyEvent(event)
        }
        pump(150)
        return this
    }

    /** Types into the focused text field, as the on-screen keyboard would. */
    fun type(text: String): TvDriver {
        // Unmerged nodes are searched so the Focused flag is read on the field itself.
        val field = nodes(merged = false).firstOrNull {
            it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.SetText) != null
        } ?: throw AssertionError("No focused text field; screen: ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pump(150)
        return this
    }

    /** Focuses the text field whose placeholder or text is [label], then types [text] into it. */
    fun typeInto(label: String, text: String): TvDriver {
        val field = nodes(merged = true).firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && node.texts().any { it.contains(label) }
        } ?: throw AssertionError("No text field \"$label\"; screen: ${texts()}")
        // Focus is requested only when the field offers that action; the text is set either way.
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pump(150)
        return this
    }

    /** The screen as drawn now. */
    fun bitmap(): Bitmap {
        val decor = activity.window.decorView
        // createBitmap throws on a zero size, so the window must already be laid out.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        return bitmap
    }

    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream(file).use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Where the clickable node that says [text] lies in the window. */
    fun bounds(text: String) = clickable(text).boundsInWindow

    /** Stores a fresh token for [username], so the next launch restores that session. */
    fun storeToken(username: String, password: String): String {
        // Logs in through the API, not the UI. The returned token is saved where the app reads it
        // at launch.
        val token = api("auth/login", JSONObject().put("username", username).put("password", password).put("device_uid", "robolectric"))
            .getJSONObject("data").getString("access_token")
        TokenStore(RuntimeEnvironment.getApplication()).saveAccessToken(token)
        return token
    }

    /** Signs in through a stored token and picks [profile], typing its [pin] when it has one. */
    fun signIn(username: String = "demo", password: String = "demo1234", profile: String = "Sam", pin: String? = null): TvDriver {
        storeToken(username, password)
        launch().waitForText(profile).click(profile)
        if (pin != null) {
            waitForText("Unlock")
            pin.forEach { click(it.toString()) }
            click("Unlock")
        }
        return waitForText("Home")
    }

    /** Calls the stand-in server directly (POST with [body], else GET) and returns its JSON. */
    fun api(path: String, body: JSONObject? = null, token: String? = null, method: String? = null): JSONObject {
        val connection = URL("$baseUrl/api/v1/$path").openConnection() as HttpURLConnection
        // An explicit [method] overrides the POST-or-GET choice.
        connection.requestMethod = method ?: if (body != null) "POST" else "GET"
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // For a status of 400 or more the error body is read, so error JSON is returned instead of
        // an exception. A missing body yields an empty JSONObject.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /** Approves (or denies) a shown device code on the server's pairing page, as a person would. */
    fun answerPairing(code: String, action: String = "approve", username: String = "demo", password: String = "demo1234"): Int {
        val connection = URL("$baseUrl/pair").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Fields are sent without encoding, so no value may contain &, = or +.
        connection.outputStream.use { it.write("code=$code&username=$username&password=$password&action=$action".toByteArray()) }
        return connection.responseCode
    }

    companion object {
        /** Starts the stand-in server on the port that BuildConfig's API URL names. */
        fun startServer(): VodApiStubServer = VodApiStubServer().start(URI(BuildConfig.VOD_API_BASE_URL).port)
    }
}
