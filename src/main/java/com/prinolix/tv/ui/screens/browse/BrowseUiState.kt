/*
 * Exposes a Ready state's loaded items, unchanged, as the list to display.
 */
package com.prinolix.tv.ui.screens.browse

import com.prinolix.tv.model.MediaItem

fun LibraryUiState.Ready.displayItems(): List<MediaItem> = items
