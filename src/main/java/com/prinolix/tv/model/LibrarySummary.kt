/*
 * Holds a library's id, name, and categories, and is unpinned by default.
 */
package com.prinolix.tv.model

data class LibrarySummary(
    val id: Int,
    val name: String,
    val categoryIds: List<Int> = emptyList(),
    val categoryNames: List<String> = emptyList(),
    val isPinned: Boolean = false
)
