package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.TvUiPreferences

/**
 * Restart holder for renderDetailRouteFromLambda52; two changed words are needed because the
 * parameter count exceeds what one bitmask covers.
 */
class DetailScreenLambda52(val uiType: DetailRoute, val controller: DetailController, val onPlay: () -> Unit, val onRelatedSelected: (String, String, String?, String?) -> Unit, val onActorSelected: (Int) -> Unit, val onMovieSelected: (String) -> Unit, val onSeriesSelected: (String) -> Unit, val text: String, val number: Int, val preferences: TvUiPreferences, val modifier: Modifier, val changed: Int, val changed1: Int, val defaults: Int) :
    Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, i: Int): Any {
        // All captured values are forwarded as-is; only composer and the int come from the restart
        // call.
        return renderDetailRouteFromLambda52(uiType, controller, onPlay, onRelatedSelected, onActorSelected, onMovieSelected, onSeriesSelected, text, number, preferences, modifier, changed, changed1, defaults, composer, i)
    }
}
