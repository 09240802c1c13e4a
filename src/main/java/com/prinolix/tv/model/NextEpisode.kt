/*
 * Carries an episode's id and title, with its season and episode numbers.
 */
package com.prinolix.tv.model

data class NextEpisode(val id: Int, val title: String, val season: Int, val episode: Int)
