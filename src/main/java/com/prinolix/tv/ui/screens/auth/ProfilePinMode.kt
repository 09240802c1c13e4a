/*
 * Sets ProfileSelection's pinMode, which defaults to TargetProfile.
 */
package com.prinolix.tv.ui.screens.auth

enum class ProfilePinMode {
    TargetProfile,
    CurrentProfileSwitch
}
