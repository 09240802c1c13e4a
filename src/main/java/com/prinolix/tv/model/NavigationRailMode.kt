/*
 * Maps a stored string to a navigation rail mode.
 */
package com.prinolix.tv.model

enum class NavigationRailMode(val value: String) {
    Auto("auto"),
    Expanded("expanded"),
    Compact("compact");

    companion object {
        /**
         * A null or unmatched value falls back to Expanded, not to Auto, even though Auto is
         * listed first.
         */
        fun fromValue(value: String?): NavigationRailMode =
            entries.firstOrNull { it.value == value } ?: Expanded
    }
}
