/*
 * Defines the two card layouts a rail can use: Landscape and Poster.
 */
package com.prinolix.tv.ui.components

enum class RailCardStyle { Landscape, Poster }
