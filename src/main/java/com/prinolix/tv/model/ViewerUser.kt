/*
 * Holds a user's id, username and a role that may be null.
 */
package com.prinolix.tv.model

data class ViewerUser(
    val id: Int,
    val username: String,
    val role: String?
)
