/*
 * Holds a genre name with the HomeRail rows listed under it.
 */
package com.prinolix.tv.model

data class GenreDetail(
    val name: String,
    val rows: List<HomeRail>
)
