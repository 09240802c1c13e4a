/*
 * Maps a stored string to a metadata density setting.
 */
package com.prinolix.tv.model

enum class MetadataDensity(val value: String) {
    Essential("essential"),
    Full("full");

    companion object {
        /**
         * A null or unmatched value gives Essential, so fromValue("Full") returns Essential.
         */
        fun fromValue(value: String?): MetadataDensity =
            entries.firstOrNull { it.value == value } ?: Essential
    }
}
