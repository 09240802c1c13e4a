/*
 * Maps stored layout strings to detail layout modes.
 */
package com.prinolix.tv.model

enum class DetailLayoutMode(val value: String) {
    Cinematic("cinematic"),
    Classic("classic");

    companion object {
        /**
         * Unknown or null values fall back to Cinematic.
         */
        fun fromValue(value: String?): DetailLayoutMode =
            entries.firstOrNull { it.value == value } ?: Cinematic
    }
}
