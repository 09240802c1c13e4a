/*
 * Saves and restores four TV interface choices in private shared preferences, stored as the string
 * value of each setting. The load method reads each key as a nullable string and hands all four to
 * TvUiPreferences.fromValues to build the model. The save method writes all four in one edit.
 */
package com.prinolix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.prinolix.tv.model.TvUiPreferences

class TvUiPreferencesStore(
    context: Context
) {
    /**
     * The application context keeps this store from holding on to a short-lived Activity context.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * A key that was never saved is read as null.
     */
    fun load(): TvUiPreferences =
        TvUiPreferences.fromValues(
            navigationRailMode = preferences.getString(KEY_NAVIGATION_RAIL_MODE, null),
            detailLayout = preferences.getString(KEY_DETAIL_LAYOUT, null),
            metadataDensity = preferences.getString(KEY_METADATA_DENSITY, null),
            motionIntensity = preferences.getString(KEY_MOTION_INTENSITY, null)
        )

    fun save(preferences: TvUiPreferences) {
        // The parameter shadows the field, so "this." is needed to reach the stored preferences.
        // apply() writes to disk in the background and does not report failure.
        this.preferences.edit()
            .putString(KEY_NAVIGATION_RAIL_MODE, preferences.navigationRailMode.value)
            .putString(KEY_DETAIL_LAYOUT, preferences.detailLayout.value)
            .putString(KEY_METADATA_DENSITY, preferences.metadataDensity.value)
            .putString(KEY_MOTION_INTENSITY, preferences.motionIntensity.value)
            .apply()
    }

    /**
     * Changing any of these names makes previously saved values unreadable.
     */
    private companion object {
        const val PREFERENCES_NAME = "vod_tv_ui_preferences"
        const val KEY_NAVIGATION_RAIL_MODE = "navigation_rail_mode"
        const val KEY_DETAIL_LAYOUT = "detail_layout"
        const val KEY_METADATA_DENSITY = "metadata_density"
        const val KEY_MOTION_INTENSITY = "motion_intensity"
    }
}
