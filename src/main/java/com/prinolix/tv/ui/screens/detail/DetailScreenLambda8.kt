package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.prinolix.tv.model.MotionIntensity

/**
 * Replays renderDetailHeader on restart, keeping the same FocusRequester instance so focus
 * requests still reach the node created by the first call.
 */
class DetailScreenLambda8(val globalKinetics: String, val number: Int, val modifier: Modifier, val heroKineticsCreditText: Boolean, val ratingKineticsRatingText: Boolean, val stableActionWidth: Dp, val localFocusRequester: FocusRequester, val intensity: MotionIntensity, val onClick: () -> Unit, val changed: Int, val defaults: Int) :
    Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, i: Int): Any {
        // changed and defaults are forwarded unchanged so default parameters resolve as in the
        // original call.
        return renderDetailHeader(globalKinetics, number, modifier, heroKineticsCreditText, ratingKineticsRatingText, stableActionWidth, localFocusRequester, intensity, onClick, changed, defaults, composer, i)
    }
}
