/*
 * Describes one file variant by id, resolution, codecs and size.
 */
package com.prinolix.tv.model

data class MediaVersion(
    val id: Int,
    val resolution: String,
    val videoCodec: String,
    val audioCodec: String,
    val fileSize: Long
)
