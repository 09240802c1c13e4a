/*
 * Gathers libraries, categories, pinned library ids, and the navigation mode as a string.
 */
package com.prinolix.tv.model

data class LibraryBrowserData(
    val libraries: List<LibrarySummary>,
    val categories: List<LibraryCategorySummary>,
    val pinnedLibraryIds: List<Int>,
    val navigationMode: String
)
