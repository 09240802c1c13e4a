package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.TvUiPreferences

/**
 * Restart holder for renderDetailRouteFromLambda50; same captured fields as the other route
 * holders, differing only in which render function it calls.
 */
class DetailScreenLambda50(val uiType: DetailRoute, val controller: DetailController, val onPlay: () -> Unit, val onRelatedSelected: (String, String, String?, String?) -> Unit, val onActorSelected: (Int) -> Unit, val onMovieSelected: (String) -> Unit, val onSeriesSelected: (String) -> Unit, val text: String, val number: Int, val preferences: TvUiPreferences, val modifier: Modifier, val changed: Int, val changed1: Int, val defaults: Int) :
    Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, i: Int): Any {
        // changed and changed1 are the two bitmask words for this long parameter list and are
        // passed through untouched.
        return renderDetailRouteFromLambda50(uiType, controller, onPlay, onRelatedSelected, onActorSelected, onMovieSelected, onSeriesSelected, text, number, preferences, modifier, changed, changed1, defaults, composer, i)
    }
}
