/*
 * Value holder for a profile's id, name, initials and Compose accent colors.
 */
package com.prinolix.tv.model

import androidx.compose.ui.graphics.Color

data class ProfileSummary(
    val id: String,
    val name: String,
    val initials: String,
    val accentColors: List<Color>,
)
