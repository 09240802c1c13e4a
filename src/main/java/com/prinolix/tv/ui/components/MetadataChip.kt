/*
 * Renders a pill-shaped text label whose fill, outline, padding, text color and text size are all
 * chosen from the prominent, compact and density flags. Each visual property uses its own `when`
 * order, so the same flag combination can resolve differently for fill than for border.
 */
package com.prinolix.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.prinolix.tv.model.MetadataDensity
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodType

@Composable
fun MetadataChip(
    label: String,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    compact: Boolean = false,
    density: MetadataDensity = MetadataDensity.Full,
) {
    // Fifty percent corners give fully rounded ends, and the same shape is reused for fill and
    // border so both outlines match.
    val shape = RoundedCornerShape(50)
    val essential = density == MetadataDensity.Essential
    Box(
        modifier = modifier
            .background(
                when {
                // First match wins and compact is checked before prominent, so compact with
                // prominent gets the compact fill.
                compact && essential -> Color(0x78_02070D)
                compact -> Color(0x8F_02070D)
                prominent -> Color(0xA6_020711)
                essential -> Color(0x73_020711)
                else -> Color(0x8C_020711)
                },
                shape
            )
            .border(
                width = 1.dp,
                color = when {
                    // Here prominent is checked first, so a prominent chip gets a cyan outline at
                    // any density, at 0.58 alpha when compact.
                    prominent -> VodColors.cyan.copy(alpha = if (compact) 0.58f else 0.70f)
                    essential -> Color.White.copy(alpha = 0.12f)
                    compact -> Color.White.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.18f)
                },
                shape = shape,
            )
            .padding(
                horizontal = if (compact) 5.dp else 6.dp,
                vertical = if (compact) 1.dp else 2.dp,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Color also checks prominent before essential; compact shrinks the label style to 7sp
        // with 8sp line height.
        Text(
            label,
            color = if (prominent) VodColors.white else if (essential) VodColors.textMuted else VodColors.textSecondary,
            style = if (compact) VodType.label.copy(fontSize = 7.sp, lineHeight = 8.sp) else VodType.label,
        )
    }
}
