/*
 * Defines the app's text styles as Compose TextStyle values that set only size, weight and line
 * height and leave color and font family unspecified. Because the sizes are in sp, they scale with
 * the user's font-size setting.
 */
package com.prinolix.tv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object VodType {
    val Brand = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 18.sp,
    )
    val HeroTitle = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 35.sp,
    )
    val pageTitle = TextStyle(
        fontSize = 23.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp,
    )
    val sectionTitle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 19.sp,
    )

    val bodyLarge = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
    )
    val body = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 13.sp,
    )
    /**
     * label is the smallest style at 8.sp. Every style here keeps its line height above its font
     * size, for example 8.sp text on 10.sp lines.
     */
    val label = TextStyle(
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 10.sp,
    )
    val button = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp,
    )
}
