/*
 * Pairs a query with its result rails; counts defaults to an empty map.
 */
package com.prinolix.tv.model

data class SearchResults(
    val query: String,
    val rows: List<HomeRail>,
    val counts: Map<String, Int> = emptyMap(),
)
