package com.prinolix.tv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The app's dark look: the deep background gradient behind everything; text takes its colours
 * and styles from VodColors and VodType where it is drawn.
 */
@Composable
fun VodTheme(content: @Composable () -> Unit) {
    // The Box fills the screen, so the gradient covers all of it even when the content is smaller.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VodColors.appBackgroundBrush()),
    ) {
        content()
    }
}
