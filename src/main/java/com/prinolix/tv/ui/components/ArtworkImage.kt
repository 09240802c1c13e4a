/*
 * Shows artwork for a URL, using a cached bitmap at once and otherwise loading it through
 * ArtworkMemoryCache; nothing is drawn while no bitmap exists.
 */
package com.prinolix.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

@Composable
fun ArtworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Keyed on url, so a new url reseeds from the cache and a hit appears on the first frame.
    var bitmap by remember(url) { mutableStateOf(ArtworkMemoryCache.get(url)) }

    // Restarts on each url change; a null result clears the image.
    LaunchedEffect(url) {
        bitmap = ArtworkMemoryCache.load(url)
    }

    bitmap?.let { image ->
        Image(
            bitmap = image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}
