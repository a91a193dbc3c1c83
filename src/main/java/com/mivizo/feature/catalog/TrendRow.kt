package com.mivizo.feature.catalog

import com.mivizo.core.ContentKind

/** Fila de tendencias: clave, título, tipo de contenido y sus títulos. */
data class TrendRow(val key: String, val title: String, val kind: ContentKind, val titles: List<TrendTitle>)
