/*
 * Holds one titled rail as an ordered list of MediaItem entries.
 */
package com.prinolix.tv.model

data class HomeRail(
    val title: String,
    val items: List<MediaItem>
)
