package com.mivizo.feature.catalog

/** Destinos del catálogo (rail en TV, drawer en táctil). */
enum class SunsetSection { HOME, LIVE, MOVIES, SERIES, FAVORITES, ADULT, SETTINGS }
