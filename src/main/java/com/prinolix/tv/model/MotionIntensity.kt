/*
 * Maps a stored string to a motion intensity setting.
 */
package com.prinolix.tv.model

enum class MotionIntensity(val value: String) {
    Standard("standard"),
    Reduced("reduced");

    companion object {
        /**
         * Matching is exact and case-sensitive, and a null or unmatched value yields Standard.
         */
        fun fromValue(value: String?): MotionIntensity =
            entries.firstOrNull { it.value == value } ?: Standard
    }
}
