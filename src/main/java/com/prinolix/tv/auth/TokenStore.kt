/*
 * Keeps one access token in app-private shared preferences; saves and clears are written
 * asynchronously with apply.
 */
package com.prinolix.tv.auth

import android.content.Context
import android.content.SharedPreferences

class TokenStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("vod_tv_auth", Context.MODE_PRIVATE)

    /**
     * A stored blank string reads back as null, the same as a missing token.
     */
    fun getAccessToken(): String? = preferences.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveAccessToken(token: String) {
        preferences.edit().putString(KEY_ACCESS_TOKEN, token).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_ACCESS_TOKEN).apply()
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
    }
}
