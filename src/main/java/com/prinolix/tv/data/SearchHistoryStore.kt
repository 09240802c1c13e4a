/*
 * Keeps recent search queries in private shared preferences as newline-joined text, newest first
 * and capped at eight. save and clear write with apply and return the resulting list.
 */
package com.prinolix.tv.data

import android.content.Context
import android.content.SharedPreferences

class SearchHistoryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("vod_search_history", Context.MODE_PRIVATE)

    fun load(): List<String> = prefs.getString(KEY_QUERIES, "").orEmpty()
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .take(MAX_ITEMS)
        .toList()

    fun save(query: String): List<String> {
        val clean = query.trim()
        if (clean.isBlank()) return load()
        // Moves a repeated query to the front: saving "Cats" over [cats, dogs] gives [Cats, dogs],
        // dropping the older spelling regardless of case.
        val next = (listOf(clean) + load().filterNot { it.equals(clean, ignoreCase = true) }).take(MAX_ITEMS)
        prefs.edit().putString(KEY_QUERIES, next.joinToString("\n")).apply()
        return next
    }

    fun clear(): List<String> {
        prefs.edit().remove(KEY_QUERIES).apply()
        return emptyList()
    }

    private companion object {
        const val KEY_QUERIES = "queries"
        const val MAX_ITEMS = 8
    }
}
