/*
 * The two view modes of the library screen, each with a display label.
 */
package com.prinolix.tv.ui.screens.browse

enum class LibraryViewMode(val label: String) {
    Library("Library"),
    Categories("Categories"),
}
