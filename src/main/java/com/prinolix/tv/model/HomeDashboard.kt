/*
 * Pairs an optional hero item, which may be null, with HomeRail rows.
 */
package com.prinolix.tv.model

data class HomeDashboard(
    val hero: MediaItem?,
    val rows: List<HomeRail>
)
