/*
 * Holds four TV interface choices, each with a default, and builds them from raw strings by
 * passing each to its enum's fromValue.
 */
package com.prinolix.tv.model

data class TvUiPreferences(
    val navigationRailMode: NavigationRailMode = NavigationRailMode.Expanded,

    val detailLayout: DetailLayoutMode = DetailLayoutMode.Cinematic,

    val metadataDensity: MetadataDensity = MetadataDensity.Essential,

    val motionIntensity: MotionIntensity = MotionIntensity.Standard
) {
    /**
     * Only the Reduced motion level yields true; every other level gives false.
     */
    val reducedMotion: Boolean
        get() = motionIntensity == MotionIntensity.Reduced

    companion object {
        val Default = TvUiPreferences()

        /**
         * Nullable strings go straight through, so how null or unknown values map is decided by
         * each fromValue.
         */
        fun fromValues(
            navigationRailMode: String?,
            detailLayout: String?,
            metadataDensity: String?,
            motionIntensity: String?
        ): TvUiPreferences {
            return TvUiPreferences(
                navigationRailMode = NavigationRailMode.fromValue(navigationRailMode),
                detailLayout = DetailLayoutMode.fromValue(detailLayout),
                metadataDensity = MetadataDensity.fromValue(metadataDensity),
                motionIntensity = MotionIntensity.fromValue(motionIntensity)
            )
        }
    }
}
