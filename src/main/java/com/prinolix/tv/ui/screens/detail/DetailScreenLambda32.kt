package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.SeriesDetail
import com.prinolix.tv.model.TvUiPreferences

/**
 * Holds the arguments of renderSeriesDetailScreen for restarting that composable;
 * firstEpisodeFocusEnabled is replayed too, so a restarted call keeps the same initial focus
 * choice as the first one.
 */
class DetailScreenLambda32(val detail: SeriesDetail, val firstEpisodeFocusEnabled: Boolean, val controller: DetailController, val onEpisodePlay: () -> Unit, val onRelatedSelected: (String, String, String?, String?) -> Unit, val onActorSelected: (Int) -> Unit, val onMovieSelected: (String) -> Unit, val onSeriesSelected: (String) -> Unit, val preferences: TvUiPreferences, val modifier: Modifier, val changed: Int, val defaults: Int) :
    Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, i: Int): Any {
        // Parameter order mirrors renderSeriesDetailScreen; swapping the Boolean or any same-typed
        // callback would compile yet route events to the wrong handler.
        return renderSeriesDetailScreen(detail, firstEpisodeFocusEnabled, controller, onEpisodePlay, onRelatedSelected, onActorSelected, onMovieSelected, onSeriesSelected, preferences, modifier, changed, defaults, composer, i)
    }
}
