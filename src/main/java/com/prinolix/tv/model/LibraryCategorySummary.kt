/*
 * Holds a category's id and name, and its library ids, which default to empty.
 */
package com.prinolix.tv.model

data class LibraryCategorySummary(
    val id: Int,
    val name: String,
    val libraryIds: List<Int> = emptyList()
)
