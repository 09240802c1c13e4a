package com.prinolix.tv.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.prinolix.tv.model.TvUiPreferences
import com.prinolix.tv.model.VideoDetail

/**
 * Captures every argument of renderDetailScreen so the composable can be re-invoked on
 * recomposition with the same values; changed and defaults are passed through unchanged so
 * skipping and default-parameter handling stay consistent.
 */
class DetailScreenLambda22(val detail: VideoDetail, val controller: DetailController, val onPlay: () -> Unit, val onRelatedSelected: (String, String, String?, String?) -> Unit, val onActorSelected: (Int) -> Unit, val onMovieSelected: (String) -> Unit, val onSeriesSelected: (String) -> Unit, val number: Int, val preferences: TvUiPreferences, val modifier: Modifier, val changed: Int, val defaults: Int) :
    Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, i: Int): Any {
        // The incoming composer and int are forwarded last; argument order must match
        // renderDetailScreen exactly.
        return renderDetailScreen(detail, controller, onPlay, onRelatedSelected, onActorSelected, onMovieSelected, onSeriesSelected, number, preferences, modifier, changed, defaults, composer, i)
    }
}
