/*
 * Two fixed card shading choices: TextOverlay and PosterClean.
 */
package com.prinolix.tv.ui.components

internal enum class CardShadeStyle {
    TextOverlay,
    PosterClean,
}
