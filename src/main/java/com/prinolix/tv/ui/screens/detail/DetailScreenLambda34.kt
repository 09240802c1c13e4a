package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.MotionIntensity

/**
 * Replays renderDetailSection with its captured arguments; value is a star-projected list, so
 * element types are not checked here and must suit what renderDetailSection expects.
 */
class DetailScreenLambda34(val title: String, val eyebrow: String, val value: List<*>, val emptyMessage: String, val accent: String, val railItemIdentity: String, val railIntensity: MotionIntensity, val onAction: () -> Unit, val onRailItemSelected: (Int) -> Unit, val modifier: Modifier, val changed: Int, val defaults: Int) :
    Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, i: Int): Any {
        // changed and defaults come from the original call and must not be recomputed here.
        return renderDetailSection(title, eyebrow, value, emptyMessage, accent, railItemIdentity, railIntensity, onAction, onRailItemSelected, modifier, changed, defaults, composer, i)
    }
}
