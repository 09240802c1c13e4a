/*
 * Holds one person's credit, where personId and profileUrl may be null.
 */
package com.prinolix.tv.model

data class MediaCredit(
    val personId: Int?,
    val name: String,
    val role: String,
    val creditType: String,
    val profileUrl: String? = null
)
