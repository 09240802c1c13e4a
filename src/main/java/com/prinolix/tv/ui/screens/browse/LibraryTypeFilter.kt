/*
 * Type filters for a library, each pairing a display label with an apiValue string.
 */
package com.prinolix.tv.ui.screens.browse

enum class LibraryTypeFilter(val label: String, val apiValue: String) {
    All("All", "all"),
    Movies("Movies", "movies"),
    Episodes("Episodes", "episodes"),
    Concerts("Concerts", "concerts"),
}
