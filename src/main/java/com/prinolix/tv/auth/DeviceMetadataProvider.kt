/*
 * Builds the DeviceMetadata for this device: a uid prefixed to ANDROID_ID, a name from
 * manufacturer and model, a fixed platform and the build's version name.
 */
package com.prinolix.tv.auth

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.prinolix.tv.BuildConfig
import com.prinolix.tv.model.DeviceMetadata

object DeviceMetadataProvider {
    fun from(context: Context): DeviceMetadata {
        val androidId = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "unknown-android-tv"
        // Blank parts are dropped before joining, so a blank manufacturer with model X gives X,
        // and if both are blank the name is Android TV.
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android TV" }

        return DeviceMetadata(
            uid = "android-tv-$androidId",
            name = model,
            platform = "android_tv",
            appVersion = BuildConfig.VERSION_NAME,
        )
    }
}
