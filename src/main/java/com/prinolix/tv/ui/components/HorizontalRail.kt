package com.prinolix.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MotionIntensity
import com.prinolix.tv.ui.theme.VodColors
import com.prinolix.tv.ui.theme.VodType

/**
 * A titled row of media cards: landscape cards by default, posters for RailCardStyle.Poster. The
 * caller's modifier sets its page padding.
 */
@Composable
fun HorizontalRail(
    title: String,
    items: List<MediaItem>,
    modifier: Modifier = Modifier,
    cardStyle: RailCardStyle = RailCardStyle.Landscape,
    motionIntensity: MotionIntensity = MotionIntensity.Standard,
    onMediaSelected: (MediaItem) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 6.dp),
            color = VodColors.white,
            style = VodType.sectionTitle,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            itemsIndexed(items, key = { index, item -> item.mediaListKey(index) }) { _, item ->
                when (cardStyle) {
                    RailCardStyle.Landscape -> LandscapeMediaCard(
                        item = item,
                        motionIntensity = motionIntensity,
                        onClick = { onMediaSelected(item) },
                    )
                    RailCardStyle.Poster -> PosterMediaCard(
                        item = item,
                        metadataBelow = true,
                        motionIntensity = motionIntensity,
                        onClick = { onMediaSelected(item) },
                    )
                }
            }
        }
    }
}
