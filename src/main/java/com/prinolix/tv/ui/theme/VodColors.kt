/*
 * Holds the app's color palette as Compose Color constants and builds the gradient brushes the
 * screens paint with. The constants are ARGB values, so any whose leading byte is below FF is
 * translucent and lets what lies beneath show through. Each brush function builds a new Brush on
 * every call from these constants or inline colors. The side-rail selection brushes take a focused
 * flag that raises their alpha.
 */
package com.prinolix.tv.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object VodColors {
    val Ink = Color(0xFF020711)
    val Background = Color(0xFF0D1117)
    val BackgroundDeep = Color(0xFF02070D)

    /**
     * surfaceSoft, SurfaceStrong and surfaceRaised share one RGB and differ only in alpha, as do
     * stroke and strokeSoft, so one tint can be layered at different strengths.
     */
    val surface = Color(0xDD141B23)
    val surfaceSoft = Color(0x9919232D)
    val SurfaceStrong = Color(0xE619232D)
    val surfaceRaised = Color(0xFF19232D)
    val stroke = Color(0xFF263342)
    val strokeSoft = Color(0x66263342)

    val cyan = Color(0xFF38BDF8)
    val cyanSoft = Color(0xFF7CE7FF)
    val Blue = Color(0xFF2F91FF)
    val Purple = Color(0xFF7B31FF)
    val PurpleSoft = Color(0xFFB06AFF)
    val Magenta = Color(0xFFD750FF)
    val posterFocus = Color(0xFF75C9FF)
    val PosterFocusSoft = Color(0xFF38BDF8)

    /**
     * white and textPrimary hold the same value but are separate constants, so changing one leaves
     * the other as it was.
     */
    val white = Color(0xFFF7FBFF)
    val textPrimary = Color(0xFFF7FBFF)
    val textSecondary = Color(0xFFC7D2DE)
    val textMuted = Color(0xFF9BA9B8)
    val TextFaint = Color(0xFF627389)
    /**
     * Scrim is Ink's RGB at partial alpha, so it darkens content beneath rather than hiding it.
     */
    val Scrim = Color(0xB3020711)

    val Success = Color(0xFF36D6A8)
    val warning = Color(0xFFFFB454)

    val Transparent = Color.Transparent

    /**
     * No start or end is given, so the gradient runs diagonally from the top-left to the
     * bottom-right of the area it fills, with BackgroundDeep at both ends.
     */
    fun appBackgroundBrush(): Brush =
        Brush.linearGradient(
            colors = listOf(
                BackgroundDeep,
                Color(0xFF03101A),
                Background,
                BackgroundDeep,
            ),
        )

    fun heroBrush(): Brush =
        Brush.horizontalGradient(
            colors = listOf(
                BackgroundDeep,
                Color(0xFF061423),
                Color(0xFF111226),
                BackgroundDeep,
            ),
        )

    /**
     * With no start or end given, horizontal gradients span the full width of the area they are
     * drawn into.
     */
    fun primaryActionBrush(): Brush =
        Brush.horizontalGradient(colors = listOf(Blue, Purple))

    fun focusBrush(): Brush =
        Brush.horizontalGradient(colors = listOf(cyan, PurpleSoft))

    fun selectedControlBrush(): Brush =
        Brush.horizontalGradient(
            colors = listOf(
                Color(0xEE2F91FF),
                Color(0xEE7B31FF),
            ),
        )

    fun selectedGlassBrush(): Brush =
        Brush.horizontalGradient(
            colors = listOf(
                Color(0x4738BDF8),
                Color(0x302F91FF),
                Color(0x247B31FF),
            ),
        )

    fun glassControlBrush(): Brush =
        Brush.verticalGradient(
            colors = listOf(
                Color(0xD9141B23),
                Color(0xB30B1624),
                Color(0x9907111C),
            ),
        )

    fun activeGlassBrush(): Brush =
        Brush.horizontalGradient(
            colors = listOf(
                Color(0x5238BDF8),
                Color(0x362F91FF),
                Color(0x247B31FF),
            ),
        )

    fun toolbarGlassBrush(): Brush =
        Brush.horizontalGradient(
            colors = listOf(
                Color(0xE3141B23),
                Color(0xD10B1624),
                Color(0xB919232D),
            ),
        )

    /**
     * With no center or radius given, the glow centers in the filled area and fades to Transparent
     * at its edge, so nothing past the radius is tinted.
     */
    fun focusGlowBrush(): Brush =
        Brush.radialGradient(
            colors = listOf(
                Color(0x5C38BDF8),
                Color(0x2B2F91FF),
                Transparent,
            ),
        )

    fun posterActionBrush(): Brush =
        Brush.horizontalGradient(colors = listOf(Blue, Purple))

    fun posterProgressBrush(): Brush =
        Brush.horizontalGradient(colors = listOf(cyan, Blue, PurpleSoft))

    fun sideRailBrush(): Brush =
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF061523),
                Color(0xFF04101B),
                BackgroundDeep,
            ),
        )

    /**
     * The radius is in pixels, not dp, so the glow covers a fixed 420-pixel circle whose size on
     * screen changes with display density.
     */
    fun sideRailTopGlowBrush(): Brush =
        Brush.radialGradient(
            colors = listOf(
                Color(0x472F91FF),
                Color(0x241D4C78),
                Transparent,
            ),
            radius = 420f,
        )

    fun sideRailEdgeFadeBrush(): Brush =
        Brush.horizontalGradient(
            colors = listOf(
                Color(0x00000000),
                Color(0x120B2742),
                Color(0x2202070D),
            ),
        )

    /**
     * copy replaces alpha rather than scaling it, so with focused true the cyan stop is drawn at
     * 0.72 instead of 0.48, while the last white stop stays at 0.08 either way.
     */
    fun sideRailSelectionBorderBrush(
        focused: Boolean = false,
    ): Brush {
        return Brush.horizontalGradient(
            colors = listOf(
                cyan.copy(alpha = if (focused) 0.72f else 0.48f),
                Blue.copy(alpha = if (focused) 0.42f else 0.30f),
                Purple.copy(alpha = if (focused) 0.28f else 0.18f),
                white.copy(alpha = 0.08f),
            ),
        )
    }

    /**
     * Uses the same stops as the border brush at lower alpha, such as cyan 0.38 against 0.72 when
     * focused, so each fill stop is fainter than its matching border stop.
     */
    fun sideRailSelectionFillBrush(
        focused: Boolean = false,
    ): Brush {
        return Brush.horizontalGradient(
            colors = listOf(
                cyan.copy(alpha = if (focused) 0.38f else 0.30f),
                Blue.copy(alpha = if (focused) 0.26f else 0.20f),
                Purple.copy(alpha = if (focused) 0.15f else 0.10f),
                white.copy(alpha = 0.04f),
            ),
        )
    }

    /**
     * The radius is a fixed 132 pixels, and focused raises the cyan center from 0.22 to 0.30 alpha
     * before it fades to Transparent.
     */
    fun sideRailSelectionBloomBrush(
        focused: Boolean = false,
    ): Brush {
        return Brush.radialGradient(
            colors = listOf(
                cyan.copy(alpha = if (focused) 0.30f else 0.22f),
                Blue.copy(alpha = if (focused) 0.16f else 0.11f),
                Transparent,
            ),
            radius = 132f,
        )
    }

    /**
     * Fades white from the top down to zero alpha, so only the upper part of the area is
     * lightened.
     */
    fun sideRailSelectionSheenBrush(
        focused: Boolean = false,
    ): Brush {
        return Brush.verticalGradient(
            colors = listOf(
                white.copy(alpha = if (focused) 0.11f else 0.08f),
                white.copy(alpha = 0.03f),
                white.copy(alpha = 0f),
            ),
        )
    }

    /**
     * Clear at the top and nearly opaque at the bottom, so it darkens only the lower part of
     * whatever it covers.
     */
    fun cardScrimBrush(): Brush =
        Brush.verticalGradient(
            colors = listOf(Transparent, Color(0xAA020711), Color(0xF2020711)),
        )
}
