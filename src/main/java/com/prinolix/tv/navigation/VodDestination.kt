/*
 * Pairs each side-menu destination with its display label and drawable icon resource, listed in
 * the order they are declared.
 */
package com.prinolix.tv.navigation

import com.prinolix.tv.R

enum class VodDestination(val label: String, val iconRes: Int) {
    Home("Home", R.drawable.ic_side_home),
    Search("Search", R.drawable.ic_side_search),
    WatchLater("Watch Later", R.drawable.ic_side_bookmark),
    Libraries("Libraries", R.drawable.ic_side_folder),

    Settings("Settings", R.drawable.ic_side_settings),
}
