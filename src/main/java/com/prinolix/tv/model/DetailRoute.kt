/*
 * Identifies a detail target: video, series or person by id, genre by name.
 */
package com.prinolix.tv.model

sealed interface DetailRoute {
    data class Video(val id: Int) : DetailRoute
    data class Series(val id: Int) : DetailRoute
    data class Genre(val name: String) : DetailRoute
    data class Person(val id: Int) : DetailRoute
}
