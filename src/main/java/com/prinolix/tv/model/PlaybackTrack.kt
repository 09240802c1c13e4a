/*
 * Immutable value for one selectable playback track; isExternal is false unless set.
 */
package com.prinolix.tv.model

data class PlaybackTrack(
    val id: String,
    val label: String,
    val language: String?,
    val codec: String?,
    val isDefault: Boolean,
    val isExternal: Boolean = false,
)
