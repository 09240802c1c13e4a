package com.prinolix.tv

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity on a TV-sized screen against the running stand-in server and
 * replays remote-control steps from the file named by -Dsteps, one per line: up, down, left,
 * right, enter, back, "type <text>" (into the focused field), "wait <seconds>" or "restart" (closes
 * the app and starts it again). After each step it prints the texts on screen and writes
 * target/start/step-NN.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvStart {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP,
        "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "enter" to KeyEvent.KEYCODE_DPAD_CENTER,
        "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        // Without -Dsteps there are no steps. Blank lines and lines starting with # are skipped.
        val steps = System.getProperty("steps")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        val driver = TvDriver().launch()
        driver.pump(1_500)
        report(driver, 0, "start")
        steps.forEachIndexed { index, step ->
            val word = step.substringBefore(' ').lowercase()
            val rest = step.substringAfter(' ', "")
            when {
                word in keys -> driver.key(keys.getValue(word)).pump(600)
                word == "type" -> driver.type(rest).pump(600)
                word == "wait" -> driver.pump((rest.toDouble() * 1000).toLong())
                word == "restart" -> driver.restart().pump(1_500)
                else -> throw IllegalArgumentException("Unknown step: $step")
            }
            report(driver, index + 1, step)
        }
        driver.close()
    }

    private fun report(driver: TvDriver, number: Int, step: String) {
        // Step 0 is the launch screen. Numbers are zero-padded to two digits, so files sort in
        // step order up to 99.
        val shot = File("target/start/step-%02d.png".format(number))
        driver.screenshot(shot)
        println("== step $number: $step -> $shot")
        println(driver.texts().joinToString(" | "))
    }
}
