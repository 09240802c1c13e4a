/*
 * Groups a list of media items under one title string.
 */
package com.prinolix.tv.ui.screens.detail

import com.prinolix.tv.model.MediaItem

internal data class DetailGridSection(
    val title: String,
    val items: List<MediaItem>,
)
