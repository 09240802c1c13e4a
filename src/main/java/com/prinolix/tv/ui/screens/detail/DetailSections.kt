/*
 * Builds the pieces of a detail page: the hero with its title copy and the caller's actions, the
 * rating row, info lines, messages, media rails and the cast and crew rail. DetailHero reads the
 * layout and metadata density from the preferences and hands the density to HeroCopy. HeroCopy
 * picks the chips and synopsis length and turns genres into buttons that open genre routes.
 * CreditRail keys and draws CreditCard items whose clicks lead to person routes, and
 * MediaVersion.label formats a version for the info lines.
 */
package com.prinolix.tv.ui.screens.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.R
import com.prinolix.tv.model.DetailLayoutMode
import com.prinolix.tv.model.DetailRoute
import com.prinolix.tv.model.MediaCredit
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MediaVersion
import com.prinolix.tv.model.MetadataDensity
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.model.TvUiPreferences
import com.prinolix.tv.ui.components.ArtworkImage
import com.prinolix.tv.ui.components.HorizontalRail
import com.prinolix.tv.ui.components.MetadataChip
import com.prinolix.tv.ui.components.RailCardStyle
import com.prinolix.tv.ui.components.VodButton
import com.prinolix.tv.ui.components.VodButtonStyle
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodSpacing
import com.prinolix.tv.ui.theme.VodType

/**
 * Title block of a video or series: Cinematic lays the copy over the backdrop, Classic puts it
 * beside the poster. The caller's actions follow the copy in both.
 */
@Composable
internal fun DetailHero(
    item: MediaItem,
    preferences: TvUiPreferences,
    onOpenRoute: (DetailRoute) -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    // The same flag also picks the larger title style in HeroCopy.
    val cinematic = preferences.detailLayout == DetailLayoutMode.Cinematic
    // One content lambda serves both layouts, so the copy and then the caller's actions always
    // appear in the same order.
    val copy: @Composable ColumnScope.() -> Unit = {
        HeroCopy(item, preferences.metadataDensity, cinematic, onOpenRoute)
        actions()
    }
    if (cinematic) {
        // The box grows with its content from a 300dp minimum; the artwork and scrim match
        // whatever height the copy needs.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 300.dp)
                .background(VodColors.heroBrush()),
        ) {
            // The backdrop is used first, and the poster only when there is no backdrop.
            ArtworkImage(url = item.backdropUrl ?: item.posterUrl, contentDescription = null, modifier = Modifier.matchParentSize())
            // The scrim darkens the start edge, where the copy sits over the artwork.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Brush.horizontalGradient(listOf(VodColors.BackgroundDeep, VodColors.Scrim, Color.Transparent))),
            )
            // The copy is capped at 640dp wide so it stays on the start side, over the darker end
            // of the gradient.
            Column(
                modifier = Modifier
                    .padding(start = VodSpacing.pageHorizontal, top = 42.dp, end = VodSpacing.pageHorizontal, bottom = 12.dp)
                    .widthIn(max = 640.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = copy,
            )
        }
    } else {
        // Classic layout: a fixed 150 by 225dp poster, a 2:3 frame, beside the copy column.
        Row(
            modifier = Modifier.padding(start = VodSpacing.pageHorizontal, top = 42.dp, end = VodSpacing.pageHorizontal),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The item's artwork gradient is painted under the image, inside the rounded clip.
            Box(
                Modifier
                    .width(150.dp)
                    .height(225.dp)
                    .clip(RoundedCornerShape(VodSpacing.cardRadius))
                    .background(Brush.linearGradient(item.artwork)),
            ) {
                // The full poster is used first, falling back to the thumbnail URL.
                ArtworkImage(url = item.posterUrl ?: item.posterThumbUrl, contentDescription = item.title, modifier = Modifier.fillMaxSize())
            }
            // weight(1f) gives the copy all the width left after the poster and the 18dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), content = copy)
        }
    }
}

@Composable
private fun HeroCopy(item: MediaItem, density: MetadataDensity, cinematic: Boolean, onOpenRoute: (DetailRoute) -> Unit) {
    Text(item.eyebrow.uppercase(), color = VodColors.cyan, style = VodType.label)
    // Titles wrap to two lines at most and end with an ellipsis after that.
    Text(item.title, color = VodColors.white, style = if (cinematic) VodType.HeroTitle else VodType.pageTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // Essential keeps the chips a viewer decides by; Full adds quality, score, episode and progress.
    val chips = when (density) {
        // A missing content rating becomes an empty string here, and the blank filter below
        // removes it, as it does blank year or duration values.
        MetadataDensity.Essential -> listOf(item.year, item.duration, item.contentRating.orEmpty())
        // hasSubtitles is compared with true, so a null value adds no CC chip.
        MetadataDensity.Full -> listOf(
            item.year,
            item.duration,
            item.contentRating.orEmpty(),
            item.quality,
            item.rating,
            item.seasonEpisode.orEmpty(),
            item.progressLabel.orEmpty(),
            if (item.hasSubtitles == true) "CC" else "",
        )
    }.filter { it.isNotBlank() }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips are matched by text, so any chip equal to the quality label is drawn prominent.
        // Essential does not list quality, so there a chip matches only if another value has the
        // same text.
        chips.forEach { chip -> MetadataChip(label = chip, prominent = chip == item.quality, density = density) }
    }
    // A blank synopsis adds nothing, not even an empty line.
    if (item.synopsis.isNotBlank()) {
        // Full allows six lines before the ellipsis, and Essential allows three.
        Text(
            item.synopsis,
            color = VodColors.textSecondary,
            style = VodType.bodyLarge,
            maxLines = if (density == MetadataDensity.Full) 6 else 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The mapper falls back to the type's name when an item has no genre; that is no genre page.
    val genres = item.genres.filterNot { it.equals(item.type.name, ignoreCase = true) }
    // For an item whose only genre equals its type name, ignoring case, the filter leaves nothing
    // and no genre row is drawn.
    if (genres.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each genre button sends a Genre route carrying the genre's text.
            genres.forEach { genre ->
                VodButton(genre, style = VodButtonStyle.Ghost, onClick = { onOpenRoute(DetailRoute.Genre(genre)) })
            }
        }
    }
}

/**
 * Five ghost buttons send 1 to 5 to onRate, and the caller's message, if any, follows them on the
 * same row.
 */
@Composable
internal fun RatingRow(message: String?, onRate: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        DetailIcon(R.drawable.ic_detail_star, VodColors.warning)
        Text("Rate", color = VodColors.textSecondary, style = VodType.body)
        (1..5).forEach { rating -> VodButton("$rating", style = VodButtonStyle.Ghost, onClick = { onRate(rating) }) }
        message?.let { Text(it, color = VodColors.cyan, style = VodType.body) }
    }
}

@Composable
internal fun InfoLine(icon: Int, text: String) {
    // Icon and text share one line; long text is cut with an ellipsis rather than wrapping.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        DetailIcon(icon, VodColors.textMuted)
        Text(text, color = VodColors.textSecondary, style = VodType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun DetailMessage(message: String) {
    Text(message, color = VodColors.cyan, style = VodType.body)
}

@Composable
private fun DetailIcon(icon: Int, tint: Color) {
    // A 12dp tinted drawable, drawn as decoration with no content description.
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * One titled rail of a detail page; an empty section is left out.
 */
@Composable
internal fun DetailSection(
    section: DetailGridSection,
    preferences: TvUiPreferences,
    cardStyle: RailCardStyle,
    onMediaSelected: (MediaItem) -> Unit,
) {
    // Returning before HorizontalRail means an empty section emits no title and takes no space in
    // the column.
    if (section.items.isEmpty()) return
    HorizontalRail(
        title = section.title,
        items = section.items,
        cardStyle = cardStyle,
        motionIntensity = preferences.motionIntensity,
        onMediaSelected = onMediaSelected,
    )
}

/**
 * Cast and crew cards; a card opens its person through CreditPersonClick, so credits without a
 * person id do nothing.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun CreditRail(credits: List<MediaCredit>, motionIntensity: MotionIntensity, onOpenRoute: (DetailRoute) -> Unit) {
    // With no credits, the heading is not drawn either.
    if (credits.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        Text(
            text = "Cast & Crew",
            modifier = Modifier.padding(start = VodSpacing.pageHorizontal, bottom = 6.dp),
            color = VodColors.white,
            style = VodType.sectionTitle,
        )
        // The row's padding is 4dp less than the page margin, so the first card starts slightly
        // before the heading's edge. Each key joins credit type, person id, name and role, so one
        // person listed as both actor and director gets two distinct keys.
        LazyRow(
            contentPadding = PaddingValues(horizontal = VodSpacing.pageHorizontal - 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key function never yields null, so the holder serves as the non-null key lambda.
            items(
                count = credits.size,
                key = CreditRailKey({ (it as MediaCredit).let { credit -> "${credit.creditType}:${credit.personId}:${credit.name}:${credit.role}" } }, credits) as (Int) -> Any,
                contentType = CreditRailContentType(CreditRailNoContentType.INSTANCE, credits),
            ) { index ->
                val credit = credits[index]
                // The click handler is built from the credit and a callback that pushes a Person
                // route with the id it receives.
                CreditCard(credit, motionIntensity, CreditPersonClick(credit) { personId -> onOpenRoute(DetailRoute.Person(personId)) })
            }
        }
    }
}

/**
 * Card for one credit: a round 56dp portrait above the name and role, 96dp wide, raised and
 * outlined while focused.
 */
@Composable
private fun CreditCard(credit: MediaCredit, motionIntensity: MotionIntensity, onClick: () -> Unit) {
    // Focus is tracked locally from onFocusChanged and drives the scale, fill and border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(VodSpacing.cardRadius)
    // Reduced motion keeps the focus zoom barely visible, as the media cards do.
    val scale = if (!focused) 1f else if (motionIntensity == MotionIntensity.Reduced) 1.006f else 1.035f
    // The order of modifiers matters here. The 5dp outer padding sits outside the card's fill and
    // border, and clickable comes before the inner 8dp padding, so the whole outlined card
    // responds.
    Column(
        modifier = Modifier
            .padding(vertical = 5.dp)
            .width(96.dp)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                // Scaling in graphicsLayer leaves the measured size unchanged, so neighbours do
                // not move when a card grows. The background and border come after it in the
                // chain, so they scale with it.
                scaleX = scale
                scaleY = scale
            }
            .background(if (focused) VodColors.surfaceRaised else VodColors.surfaceSoft, shape)
            .border(if (focused) VodSpacing.focusStroke else 1.dp, if (focused) VodColors.cyanSoft else VodColors.strokeSoft, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The portrait circle shows surfaceRaised behind the image.
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(VodColors.surfaceRaised),
        ) {
            ArtworkImage(url = credit.profileUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(6.dp))
        // The name and role are each held to one line.
        Text(credit.name, color = VodColors.white, style = VodType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(credit.role, color = VodColors.textMuted, style = VodType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * "1080p · h264 / aac · 51 MB"; blank parts and an unknown size are left out.
 */
internal fun MediaVersion.label(): String =
    listOf(resolution, listOf(videoCodec, audioCodec).filter { it.isNotBlank() }.joinToString(" / "))
        .filter { it.isNotBlank() }
        .joinToString(" · ") + if (fileSize > 0) " · ${fileSize / 1_048_576} MB" else ""
