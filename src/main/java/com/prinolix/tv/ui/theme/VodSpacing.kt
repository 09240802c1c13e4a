/*
 * Holds fixed dp sizes for page padding, side-rail widths in three states, focus stroke, corner
 * radii and gaps.
 */
package com.prinolix.tv.ui.theme

import androidx.compose.ui.unit.dp

object VodSpacing {
    val pageHorizontal = 24.dp
    val PageVertical = 18.dp
    val RailWidth = 150.dp
    val RailWidthCompact = 58.dp
    val RailWidthExpanded = 172.dp
    val focusStroke = 2.dp
    val cardRadius = 8.dp
    val ControlRadius = 8.dp
    val RailGap = 10.dp
    val RowGap = 12.dp
}
