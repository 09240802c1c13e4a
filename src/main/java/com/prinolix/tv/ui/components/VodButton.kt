package com.prinolix.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/** Primary fills with the action gradient, Secondary with a raised surface, Ghost only outlines. */
enum class VodButtonStyle { Primary, Secondary, Ghost }

/**
 * Focusable TV button: any style takes the focus gradient and a cyan border while it holds focus,
 * and Enter or the D-pad centre key clicks it.
 */
@Composable
fun VodButton(
    text: String,
    modifier: Modifier = Modifier,
    style: VodButtonStyle = VodButtonStyle.Primary,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(VodSpacing.ControlRadius)
    val background = when {
        focused -> Modifier.background(VodColors.focusBrush(), shape)
        style == VodButtonStyle.Primary -> Modifier.background(VodColors.primaryActionBrush(), shape)
        style == VodButtonStyle.Secondary -> Modifier.background(VodColors.surfaceRaised, shape)
        else -> Modifier.background(Color.Transparent, shape)
    }
    Box(
        modifier = modifier
            .heightIn(min = 32.dp)
            .onFocusChanged { focused = it.isFocused }
            .then(background)
            .border(
                width = if (focused) VodSpacing.focusStroke else 1.dp,
                color = if (focused) VodColors.cyanSoft else VodColors.stroke,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (focused) VodColors.Ink else VodColors.white,
            style = VodType.button,
            maxLines = 1,
        )
    }
}
