/*
 * Immutable record tying a person's id, name and optional role to a list of media items.
 */
package com.prinolix.tv.model

data class PersonDetail(
    val id: Int,
    val name: String,
    val role: String?,
    val appearances: List<MediaItem>,
)
