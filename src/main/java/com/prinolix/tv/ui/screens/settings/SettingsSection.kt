/*
 * Names the settings screen's sections in declaration order, each with its display label.
 */
package com.prinolix.tv.ui.screens.settings

internal enum class SettingsSection(val label: String) {
    Account("Account"),
    Profile("Library Defaults"),
    Display("Display"),
    App("App & Updates"),
    Diagnostics("Diagnostics")
}
