/*
 * Lists the four kinds of media an item can be.
 */
package com.prinolix.tv.model

enum class MediaType { Movie, Series, Episode, Concert }
