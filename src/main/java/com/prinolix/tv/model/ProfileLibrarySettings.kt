/*
 * Library display options for one profile, keyed by profileId; each omitted option falls back to a
 * fixed string default such as "medium" or "recent".
 */
package com.prinolix.tv.model

data class ProfileLibrarySettings(
    val profileId: Int,
    val libraryGridSize: String = "medium",
    val libraryDefaultView: String = "library",
    val libraryDefaultContent: String = "all",
    val libraryDefaultSort: String = "recent",
    val librarySidebarMode: String = "libraries",
)
