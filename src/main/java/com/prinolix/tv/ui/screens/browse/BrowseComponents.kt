package com.prinolix.tv.ui.screens.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.ui.components.VodLoadingState
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

@Composable
internal fun BrowseLoadingState(
    message: String,
    modifier: Modifier = Modifier,
) {
    VodLoadingState(label = message, modifier = modifier)
}

/**
 * Single-line field styled like VodButton: the keyboard's done action calls onDone, and the
 * placeholder shows only while the value is empty.
 */
@Composable
internal fun BrowseTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onDone: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(VodSpacing.ControlRadius)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = 34.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(VodColors.surfaceRaised, shape)
            .border(
                width = if (focused) VodSpacing.focusStroke else 1.dp,
                color = if (focused) VodColors.cyanSoft else VodColors.stroke,
                shape = shape,
            ),
        textStyle = VodType.bodyLarge.copy(color = VodColors.textPrimary),
        singleLine = true,
        cursorBrush = SolidColor(VodColors.cyan),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { innerTextField ->
            Box(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) {
                    Text(placeholder, color = VodColors.textMuted, style = VodType.bodyLarge, maxLines = 1)
                }
                innerTextField()
            }
        },
    )
}
