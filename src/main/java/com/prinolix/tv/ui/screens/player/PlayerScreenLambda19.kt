package com.prinolix.tv.ui.screens.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds one item's title, subtitle, size, enabled and focused state plus click handler, replaying
 * them into screenLambda19 whenever the composer re-invokes this block.
 */
internal class PlayerScreenLambda19(
    private val index: Int,
    private val title: String,
    private val modifier: Modifier,
    private val subtitle: String?,
    private val width: Float,
    private val height: Float,
    private val enabled: Boolean,
    private val focused: Boolean,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val defaults: Int
) : (Composer?, Int) -> Unit {
  override fun invoke(p1: Composer?, p2: Int) {
    screenLambda19(
        index,
        title,
        modifier,
        subtitle,
        width,
        height,
        enabled,
        focused,
        onClick,
        changed,
        defaults,
        p1,
        p2,
    )
  }
}
