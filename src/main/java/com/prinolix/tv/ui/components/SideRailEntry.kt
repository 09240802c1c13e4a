/*
 * One side rail item, whose libraryQuery falls back to its label.
 */
package com.prinolix.tv.ui.components

internal data class SideRailEntry(
    val id: Int? = null,
    val label: String,
    val iconRes: Int,
    val libraryQuery: String = label,
)
