/*
 * Placeholder composables for the TV UI's empty, loading and error states. Empty and error states
 * both put a title over a secondary-coloured body inside StateFrame, a full-width rounded card
 * with a 1dp border and 24dp padding. The loading state reads the available width, caps the label,
 * and centres it in a row beside a rotating spinner. No state is shared between these functions.
 */
package com.prinolix.tv.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

@Composable
fun VodEmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // StateFrame's default Start alignment left-aligns the title and body text.
    StateFrame(modifier = modifier) {
        Text(title, color = VodColors.white, style = VodType.sectionTitle)
        Spacer(Modifier.height(8.dp))
        Text(body, color = VodColors.textSecondary, style = VodType.body)
    }
}

@Composable
fun VodLoadingState(
    label: String,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        val spacing = 14.dp
        // Leaves room for the spinner and the gap beside it.
        val labelMaxWidth = (maxWidth - 70.dp).coerceAtLeast(120.dp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VodLoadingSpinner()
            Spacer(Modifier.width(spacing))
            // With a maxWidth of 300dp the label may take up to 230dp. At 150dp the computed 80dp
            // is raised to the 120dp floor, so the 40dp spinner, 14dp gap and label together need
            // 174dp.
            LoadingLabel(label = label, modifier = Modifier.widthIn(max = labelMaxWidth))
        }
    }
}

@Composable
fun VodErrorState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    StateFrame(modifier = modifier) {
        Text(title, color = VodColors.white, style = VodType.sectionTitle)
        Spacer(Modifier.height(8.dp))
        Text(body, color = VodColors.textSecondary, style = VodType.body)
    }
}

@Composable
private fun StateFrame(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Centre arrangement only has an effect when the caller's modifier gives the column more
    // height than its text needs.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(VodColors.surfaceSoft, RoundedCornerShape(VodSpacing.cardRadius))
            .border(
                width = 1.dp,
                color = VodColors.strokeSoft,
                shape = RoundedCornerShape(VodSpacing.cardRadius),
            )
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}

@Composable
private fun LoadingLabel(
    label: String,
    modifier: Modifier = Modifier,
) {
    // A single line with an ellipsis keeps the row's height fixed, so long labels are cut off at
    // the widthIn cap instead of wrapping.
    Text(
        text = label,
        modifier = modifier,
        color = VodColors.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = VodType.bodyLarge,
    )
}

@Composable
private fun VodLoadingSpinner() {
    // The transition is remembered across recompositions, so the spin keeps running instead of
    // restarting each time the spinner recomposes.
    val transition = rememberInfiniteTransition(label = "vod-loading-spinner")
    // The angle rises linearly from 0 to 360 every 950ms and then restarts. Since 360° and 0° are
    // the same angle, the loop shows no visible jump.
    val rotation = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 950, easing = LinearEasing)),
        label = "vod-loading-spinner-rotation",
    )

    Canvas(
        modifier = Modifier
            .size(40.dp)
            .rotate(rotation.value),
    ) {
        val strokeWidth = 3.dp.toPx()
        // With no radius or centre given, the faint track circle fills the 40dp canvas and stays
        // still relative to the moving arc.
        drawCircle(
            color = VodColors.surfaceRaised.copy(alpha = 0.38f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
        // At -90° the arc starts at twelve o'clock and sweeps 250°, leaving a 110° gap that makes
        // the rotation visible.
        drawArc(
            brush = VodColors.focusBrush(),
            startAngle = -90f,
            sweepAngle = 250f,
            useCenter = false,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
    }
}
