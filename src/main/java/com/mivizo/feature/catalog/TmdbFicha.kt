/*
 * Carries an item's key, optional overview text and cast list.
 */
package com.mivizo.feature.catalog

data class TmdbFicha(val itemKey: String, val overview: String?, val cast: List<CastMember>)
