/*
 * Fetches artwork over HTTP or from base64 data URIs, decodes it with BitmapFactory and keeps
 * results in a byte-sized LRU cache keyed by trimmed URL. get only reads the cache; load checks
 * it, then fetches and decodes on the IO dispatcher and stores any success. Failures log a warning
 * and yield null instead of throwing.
 */
package com.prinolix.tv.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal object ArtworkMemoryCache {
    private const val TAG = "VodArtwork"
    private const val CACHE_SIZE = 24 * 1024 * 1024

    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The 24 × 1024 × 1024 = 25,165,824 budget is in sizeOf units, so a 1000×1500 bitmap counts
     * 6,000,000 and about four fit before eviction.
     */
    private val cache = object : LruCache<String, ImageBitmap>(CACHE_SIZE) {
        // Approximate size in bytes, assuming 4 bytes per pixel
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            value.width * value.height * 4
    }

    /**
     * Keys on the raw url, whereas load trims it first.
     */
    fun get(url: String?): ImageBitmap? =
        if (url.isNullOrBlank()) null else cache.get(url)

    suspend fun load(url: String?): ImageBitmap? {
        // Null, empty or whitespace-only input returns null without touching cache or network.
        val cleanUrl = url?.trim().orEmpty().takeIf { it.isNotBlank() } ?: return null
        cache.get(cleanUrl)?.let { return it }

        return withContext(Dispatchers.IO) {
            // Exceptions from parsing, the call or decoding become null after a logged warning;
            // only non-null bitmaps are cached, so failures are retried next time.
            runCatching {
                when {
                    cleanUrl.startsWith("data:image/", ignoreCase = true) -> decodeDataUri(cleanUrl)
                    else -> {
                        val request = Request.Builder()
                            .url(cleanUrl)
                            .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                            .header("User-Agent", "VodTV/0.2")
                            .build()
                        client.newCall(request).execute().use { response ->
                            val contentType = response.header("Content-Type").orEmpty()
                            // Read before the status check so the failure log can report the body
                            // size.
                            val bytes = response.body?.bytes() ?: ByteArray(0)
                            // Checked in order: HTTP error, empty body, then decode, logging the
                            // final URL after redirects.
                            when {
                                !response.isSuccessful -> {
                                    Log.w(
                                        TAG,
                                        "Artwork request failed: status=${response.code} type=${contentType.ifBlank { "unknown" }} bytes=${bytes.size} url=${cleanUrl.safeForLog()}",
                                    )
                                    null
                                }
                                bytes.isEmpty() -> {
                                    Log.w(
                                        TAG,
                                        "Artwork response was empty: type=${contentType.ifBlank { "unknown" }} url=${cleanUrl.safeForLog()}",
                                    )
                                    null
                                }
                                else -> decodeBytes(bytes, contentType, response.request.url.toString())
                            }
                        }
                    }
                }
            }.onFailure { error ->
                Log.w(TAG, "Artwork load failed: ${error.message ?: error::class.java.simpleName} url=${cleanUrl.safeForLog()}")
            }.getOrNull()?.also { image ->
                cache.put(cleanUrl, image)
            }
        }
    }

    private fun decodeDataUri(uri: String): ImageBitmap? {
        val marker = ";base64,"
        // Only the base64 form is handled; everything after the marker is the payload.
        val markerIndex = uri.indexOf(marker, ignoreCase = true)
        if (markerIndex < 0) {
            Log.w(TAG, "Unsupported artwork data URI: url=${uri.safeForLog()}")
            return null
        }
        val encoded = uri.substring(markerIndex + marker.length)
        // Invalid base64 becomes an empty array, which then fails decoding and is logged there.
        val bytes = runCatching {
            Base64.decode(encoded, Base64.DEFAULT)
        }.getOrElse { ByteArray(0) }
        return decodeBytes(bytes, "data-uri", uri)
    }

    private fun decodeBytes(bytes: ByteArray, contentType: String, url: String): ImageBitmap? {
        // Rejected by type alone, since BitmapFactory cannot decode SVG.
        if (contentType.contains("svg", ignoreCase = true)) {
            Log.w(TAG, "Unsupported SVG artwork: bytes=${bytes.size} url=${url.safeForLog()}")
            return null
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            Log.w(
                TAG,
                "Artwork decode failed: type=${contentType.ifBlank { "unknown" }} bytes=${bytes.size} signature=${bytes.signature()} preview=${bytes.textPreview()} url=${url.safeForLog()}",
            )
        }
        return bitmap?.asImageBitmap()
    }

    /**
     * Up to 12 bytes as two-digit hex; masking keeps 0x89 as 89, not a sign-extended FFFFFF89.
     */
    private fun ByteArray.signature(): String =
        take(12).joinToString(" ") { byte -> "%02X".format(Locale.US, byte.toInt() and 0xff) }

    private fun ByteArray.textPreview(): String {
        if (isEmpty()) return ""
        return runCatching {
            // At most 80 bytes as UTF-8, with line breaks flattened to keep one log line.
            take(80).toByteArray()
                .toString(Charsets.UTF_8)
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim()
        }.getOrDefault("")
    }

    private fun String.safeForLog(): String {
        // A 150-character path becomes its first 117 characters plus "...", 120 in all.
        val withoutQuery = substringBefore('?')
        return if (withoutQuery.length <= 120) withoutQuery else withoutQuery.take(117) + "..."
    }
}
