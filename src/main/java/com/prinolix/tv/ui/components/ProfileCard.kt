/*
 * Draws a focusable profile tile: a round gradient badge with the profile's initials, and the
 * profile name below it. One remembered focused flag drives the look. When the tile gets focus it
 * grows, its shadow deepens and its border turns thicker and cyan. The modifier order matters,
 * because the focus listener and scale layer must come before the parts they act on.
 */
package com.prinolix.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.ProfileSummary
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

@Composable
fun ProfileCard(
    profile: ProfileSummary,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // Set only by the onFocusChanged callback below, so each change of focus recomposes the scale,
    // shadow and border values.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(VodSpacing.cardRadius)

    // onFocusChanged sits before focusable() so it sees that element's focus state, and
    // graphicsLayer sits before background and border so they scale together.
    Column(
        modifier = modifier
            .size(176.dp, 196.dp)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                // A 1.07 scale turns the 176 by 196 dp tile into about 188 by 210 dp on screen
                // without changing its layout size, so neighbouring cards do not shift.
                scaleX = if (focused) 1.07f else 1f
                scaleY = if (focused) 1.07f else 1f
                shadowElevation = if (focused) 20f else 4f
            }
            .background(VodColors.surface, shape)
            .border(
                width = if (focused) VodSpacing.focusStroke else 1.dp,
                color = if (focused) VodColors.cyan else VodColors.strokeSoft,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .focusable(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 86 dp circle filled with the profile's accent colour gradient, with the initials
        // centred inside.
        Box(
            modifier = Modifier
                .size(86.dp)
                .background(
                    brush = Brush.linearGradient(profile.accentColors),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = profile.initials,
                color = VodColors.white,
                style = VodType.pageTitle,
            )
        }
        // The gap between the badge and the name line.
        Spacer(Modifier.height(16.dp))
        Text(
            text = profile.name,
            color = VodColors.white,
            style = VodType.button,
        )
    }
}
