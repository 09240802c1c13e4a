/*
 * Sort choices, each pairing an on-screen label with a separate apiValue string.
 */
package com.prinolix.tv.ui.screens.browse

enum class LibrarySort(val label: String, val apiValue: String) {
    Recent("Recent", "recent"),
    Title("A-Z", "title"),
    Rating("IMDb", "rating"),
}
