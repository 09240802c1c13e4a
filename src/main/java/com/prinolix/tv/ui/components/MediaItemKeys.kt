/*
 * Builds list keys from type, id and position, keeping repeats distinct.
 */
package com.prinolix.tv.ui.components

import com.prinolix.tv.model.MediaItem

internal fun MediaItem.mediaListKey(index: Int): String = "${type.name}:$id:$index"
