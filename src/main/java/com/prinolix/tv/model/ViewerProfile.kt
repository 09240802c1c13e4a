/*
 * Holds one viewer profile, its PIN requirement and its library display defaults.
 */
package com.prinolix.tv.model

/**
 * Library settings are free-form strings with defaults.
 */
data class ViewerProfile(
    val id: Int,
    val name: String,
    val initials: String,
    val pinRequired: Boolean,
    val libraryGridSize: String = "medium",
    val libraryDefaultView: String = "library",
    val libraryDefaultContent: String = "all",
    val libraryDefaultSort: String = "recent",
    val librarySidebarMode: String = "libraries"
)
