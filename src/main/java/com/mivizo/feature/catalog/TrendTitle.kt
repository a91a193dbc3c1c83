package com.mivizo.feature.catalog

/** Un título en tendencia, con título original y año opcionales. */
data class TrendTitle(val title: String, val original: String? = null, val year: Int? = null)
