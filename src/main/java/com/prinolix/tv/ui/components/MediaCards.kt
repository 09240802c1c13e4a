/*
 * Draws focusable TV media cards in a landscape form and a poster form, and the poster form can
 * show its metadata either over the artwork or below it. Both public cards hand their sizing and
 * overlay content to one private frame. The frame keeps a single remembered focus flag, and the
 * scale, shadow, glow, border, artwork zoom and play button all read it. The frame draws in a
 * fixed order: artwork, then shade, then the caller's overlay content, then the play button while
 * focused. Reduced motion intensity shrinks every focus scale and turns every shadow off.
 */
package com.prinolix.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.prinolix.tv.R
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/**
 * Fixed 172×96 dp card that prefers backdrop artwork and lays title and metadata over the image.
 */
@Composable
fun LandscapeMediaCard(
    item: MediaItem,
    modifier: Modifier = Modifier,
    motionIntensity: MotionIntensity = MotionIntensity.Standard,
    onClick: () -> Unit = {}
) {
    // Padding comes before the size, so it stays outside the visible card and leaves room for
    // focus growth: 172 × 1.035 ≈ 178 dp, about 3 dp per side, which fits inside the 4 dp
    // horizontal margin.
    MediaCardFrame(
        item = item,
        modifier = modifier
            .padding(horizontal = 4.dp, vertical = 5.dp)
            .width(172.dp)
            .height(96.dp),
        preferPosterArtwork = false,
        motionIntensity = motionIntensity,
        onClick = onClick
    ) {
        // Content is drawn after the artwork and shade, so badges and text sit on darkened
        // artwork.
        CardBadges(item = item)
        CardTextOverlay(item = item)
    }
}

@Composable
fun PosterMediaCard(
    item: MediaItem,
    modifier: Modifier = Modifier,
    width: Dp = 96.dp,
    height: Dp = 144.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 4.dp, vertical = 5.dp),
    metadataBelow: Boolean = false,
    motionIntensity: MotionIntensity = MotionIntensity.Standard,
    onClick: () -> Unit = {}
) {
    // Both layout branches share this poster focus colour and play brush, so focused posters look
    // the same whichever way their metadata is placed.
    val focusBorderColor = VodColors.posterFocus
    val playBrush = VodColors.posterActionBrush()

    // Below-metadata layout: the frame takes only the image height, and the caption adds 7 + 28
    // dp, so the default column is 144 + 35 = 179 dp tall before padding.
    if (metadataBelow) {
        // Padding and width sit on the Column here, so the caller's modifier reaches only the
        // image frame, whereas in the other branch it wraps the padding as well.
        Column(modifier = Modifier.padding(contentPadding).width(width)) {
            // The lighter PosterClean shade fits this layout because no text is laid over the
            // artwork.
            MediaCardFrame(
                item = item,
                modifier = modifier
                    .fillMaxWidth()
                    .height(height),
                preferPosterArtwork = true,
                shadeStyle = CardShadeStyle.PosterClean,
                focusBorderColor = focusBorderColor,
                playBrush = playBrush,
                motionIntensity = motionIntensity,
                onClick = onClick
            ) {
                CardBadges(item = item)
                // The progress strip is shown only when progress is non-null, and it is pinned to
                // the bottom of the image.
                item.progress?.let { progress ->
                    PosterProgressOverlay(progress = progress)
                }
            }
            Spacer(Modifier.height(7.dp))
            PosterCardCopy(item = item)
        }
    } else {
        // Overlay layout: the same badges and text as the landscape card, but with poster artwork
        // preferred.
        MediaCardFrame(
            item = item,
            modifier = modifier
                .padding(contentPadding)
                .width(width)
                .height(height),
            preferPosterArtwork = true,
            focusBorderColor = focusBorderColor,
            playBrush = playBrush,
            motionIntensity = motionIntensity,
            onClick = onClick
        ) {
            CardBadges(item = item)
            CardTextOverlay(item = item)
        }
    }
}

/**
 * Shared card body that tracks focus, draws artwork and shade, renders the caller's content, and
 * adds the play button on focus.
 */
@Composable
private fun MediaCardFrame(
    item: MediaItem,
    modifier: Modifier,
    preferPosterArtwork: Boolean = false,
    shadeStyle: CardShadeStyle = CardShadeStyle.TextOverlay,
    focusBorderColor: Color = VodColors.cyanSoft,
    playBrush: Brush = VodColors.primaryActionBrush(),
    motionIntensity: MotionIntensity = MotionIntensity.Standard,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Set only by onFocusChanged below, and read by every focus-dependent visual in this card and
    // its children.
    var focused by remember { mutableStateOf(false) }
    val reducedMotion = motionIntensity == MotionIntensity.Reduced
    val shape = RoundedCornerShape(VodSpacing.cardRadius)
    // Only the colour comes from here. The border call below makes focus opaque and scales the
    // unfocused alpha, so that border ends up at 0.14 × 0.7 opacity.
    val borderColor = if (focused) focusBorderColor else Color.White.copy(alpha = 0.14f)

    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                // Focused cards grow 3.5%, or only 0.6% under reduced motion, with the same value
                // on both axes.
                scaleX = if (focused) {
                    if (reducedMotion) 1.006f else 1.035f
                } else {
                    1f
                }
                scaleY = if (focused) {
                    if (reducedMotion) 1.006f else 1.035f
                } else {
                    1f
                }
                // Reduced motion removes the shadow even when the card is unfocused; otherwise the
                // shadow rises from 3 at rest to 18 on focus.
                shadowElevation = when {
                    reducedMotion -> 0f
                    focused -> 18f
                    else -> 3f
                }
            }
            .background(Brush.linearGradient(colors = item.artwork), shape)
            .background(
                brush = if (focused) {
                    // The glow layer is painted over the artwork gradient only while focused; the
                    // unfocused gradient is fully transparent and draws nothing visible.
                    VodColors.focusGlowBrush()
                } else {
                    Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                },
                shape = shape
            )
            .border(
                width = if (focused) 1.5.dp else 1.dp,
                color = borderColor.copy(alpha = if (focused) 1f else borderColor.alpha * 0.7f),
                shape = shape
            )
            .clip(shape)
            .clickable(onClick = onClick)
            .focusable()
            .semantics {
                // Parts are joined with commas, for example title "Dune", no episode, year "2021",
                // rating "PG-13" gives "Dune, 2021, PG-13". A non-null episode is appended even if
                // blank, while blank year and rating are skipped.
                contentDescription = buildString {
                    append(item.title)
                    item.seasonEpisode?.let { append(", ").append(it) }
                    if (item.year.isNotBlank()) append(", ").append(item.year)
                    if (item.rating.isNotBlank()) append(", ").append(item.rating)
                }
            }
    ) {
        // Children draw in call order, so each later layer covers the earlier ones.
        ArtworkTexture(
            item = item,
            focused = focused,
            preferPosterArtwork = preferPosterArtwork,
            reducedMotion = reducedMotion
        )
        CardShade(shape = shape, style = shadeStyle)
        content()
        // Added last so the play button sits above the badges and text.
        if (focused) {
            FocusPlayOverlay(playBrush = playBrush, reducedMotion = reducedMotion)
        }
    }
}

/**
 * Picks an image URL by card type and stacks it over a gradient fallback and a soft highlight.
 */
@Composable
private fun ArtworkTexture(
    item: MediaItem,
    focused: Boolean,
    preferPosterArtwork: Boolean,
    reducedMotion: Boolean
) {
    // Elvis only skips null and not blank, so an empty posterThumbUrl is still chosen over a
    // non-null posterUrl in the poster chain.
    val artworkUrl = if (preferPosterArtwork) {
        item.posterThumbUrl ?: item.posterUrl ?: item.backdropUrl
    } else {
        item.backdropUrl ?: item.posterThumbUrl ?: item.posterUrl
    }
    // The artwork gradient under the image shows wherever the image does not cover the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(colors = item.artwork))
    ) {
        // A white-to-transparent radial highlight at 20% alpha, with a radius of 220 px.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.20f), Color.Transparent),
                        radius = 220f
                    )
                )
        )
        ArtworkImage(
            url = artworkUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The image is overscaled slightly even at rest; on focus it scales 1.045
                    // inside a frame scaled 1.035, about 8% in total. The frame's clip crops the
                    // overflow.
                    scaleX = if (focused) if (reducedMotion) 1.012f else 1.045f else 1.01f
                    scaleY = if (focused) if (reducedMotion) 1.012f else 1.045f else 1.01f
                },
            contentScale = ContentScale.Crop
        )
        // Faint title lettering when the item has no artwork at all
        if (item.backdropUrl.isNullOrBlank() && item.posterThumbUrl.isNullOrBlank() && item.posterUrl.isNullOrBlank()) {
            // Colons are removed, the text is cut to 18 characters and uppercased, so "Star Wars:
            // A New Hope" becomes "STAR WARS A NEW HO". This check uses isNullOrBlank, unlike the
            // URL chain above.
            Text(
                text = item.title.replace(":", "").take(18).uppercase(),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 12.dp),
                color = Color.White.copy(alpha = 0.16f),
                style = VodType.pageTitle.copy(fontSize = 15.sp, lineHeight = 17.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Two stacked gradient layers: a vertical fade toward the bottom for text contrast, and a
 * horizontal edge darkening.
 */
@Composable
private fun CardShade(shape: RoundedCornerShape, style: CardShadeStyle) {
    // TextOverlay ends near 85% black (0xD9) for legible overlaid text, while PosterClean ends
    // near 38% black (0x61).
    val verticalColors = when (style) {
        CardShadeStyle.TextOverlay -> listOf(
            Color.Transparent,
            Color(0x18000000),
            Color(0x76000000),
            Color(0xD9000000)
        )
        CardShadeStyle.PosterClean -> listOf(
            Color.Transparent,
            Color(0x0F000000),
            Color(0x24000000),
            Color(0x61000000)
        )
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(verticalColors), shape)
    )
    // The left edge is darkened more (0x30) than the right (0x1C), and the centre is left clear.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0x30000000), Color.Transparent, Color(0x1C000000))
                ),
                shape
            )
    )
}

/**
 * Declared on BoxScope so it can centre itself in the frame with align. It draws a 34 dp circle
 * with a 13 dp tinted play icon.
 */
@Composable
private fun BoxScope.FocusPlayOverlay(playBrush: Brush, reducedMotion: Boolean) {
    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .size(34.dp)
            .graphicsLayer {
                // The button's shadow is dropped under reduced motion, matching the frame.
                shadowElevation = if (reducedMotion) 0f else 16f
            }
            .background(playBrush, CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.ic_action_play),
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            colorFilter = ColorFilter.tint(VodColors.white)
        )
    }
}

/**
 * Pins a progress strip to the bottom of the card, inside 8 dp side and 7 dp bottom insets.
 */
@Composable
private fun PosterProgressOverlay(progress: Float) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 8.dp, end = 8.dp, bottom = 7.dp),
        verticalArrangement = Arrangement.Bottom
    ) {
        ProgressStrip(progress = progress)
    }
}

/**
 * Quality is placed at the left and rating at the right, both as prominent chips.
 */
@Composable
private fun CardBadges(item: MediaItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, top = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (item.quality.isNotBlank()) {
            MetadataChip(label = item.quality, compact = true, prominent = true)
        } else {
            // The 1 dp spacer keeps two children in the SpaceBetween row, so a lone rating chip
            // stays on the right instead of sliding left.
            Spacer(Modifier.width(1.dp))
        }
        if (item.rating.isNotBlank()) {
            MetadataChip(label = item.rating, prominent = true)
        }
    }
}

/**
 * Title and metadata are pushed to the card's bottom by the Bottom arrangement.
 */
@Composable
private fun CardTextOverlay(item: MediaItem) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 9.dp, end = 9.dp, top = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Bottom
    ) {
        Text(
            text = item.title,
            color = VodColors.white,
            style = VodType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The episode falls back to the year and the progress label to the duration. Blank
            // values still produce an empty Text here, unlike PosterCardCopy.
            Text(
                text = item.seasonEpisode ?: item.year,
                color = VodColors.textSecondary,
                style = VodType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = item.progressLabel ?: item.duration,
                color = VodColors.textSecondary,
                style = VodType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The strip appears under the text only when progress is non-null.
        item.progress?.let { progress ->
            Spacer(Modifier.height(6.dp))
            ProgressStrip(progress = progress)
        }
    }
}

/**
 * The caption's fixed 28 dp height gives every below-artwork caption the same height whether or
 * not its metadata lines are present.
 */
@Composable
private fun PosterCardCopy(item: MediaItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = item.title,
            color = VodColors.textPrimary,
            style = VodType.label.copy(fontSize = 8.5.sp, lineHeight = 10.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The same fallbacks as the overlay, but blank results are omitted entirely here.
            val primaryMeta = item.seasonEpisode ?: item.year
            val secondaryMeta = item.progressLabel ?: item.duration
            if (primaryMeta.isNotBlank()) {
                Text(
                    text = primaryMeta,
                    color = VodColors.textMuted,
                    style = VodType.label.copy(fontSize = 7.5.sp, lineHeight = 9.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // weight with fill = false lets this text shrink and ellipsize when the row is tight,
            // while primaryMeta keeps its natural width.
            if (secondaryMeta.isNotBlank()) {
                Text(
                    text = secondaryMeta,
                    color = VodColors.textMuted,
                    style = VodType.label.copy(fontSize = 7.5.sp, lineHeight = 9.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
            }
        }
    }
}

/**
 * A 3 dp rounded track at 28% white, with a filled bar whose width is the clamped progress
 * fraction.
 */
@Composable
fun ProgressStrip(progress: Float, modifier: Modifier = Modifier) {
    // Out-of-range input is clamped: 1.4 draws a full bar, −0.2 draws none, and 0.35 fills 35% of
    // the track.
    val safeProgress = progress.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(Color.White.copy(alpha = 0.28f), RoundedCornerShape(50)),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(safeProgress)
                .height(3.dp)
                .background(VodColors.posterProgressBrush(), RoundedCornerShape(50))
        )
    }
}
