/*
 * Status value whose stream and token fields are all nullable, unlike the matching fields in
 * PlaybackSession.
 */
package com.prinolix.tv.model

data class PlaybackStatus(
    val revoke: Boolean,
    val message: String?,
    val streamUrl: String?,
    val tokenExpiresAt: String?,
    val tokenTtlSeconds: Int?,
)
