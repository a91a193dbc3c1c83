package com.mivizo.core

/** Tipo de contenido del proveedor; los capítulos de series son [EPISODE]. */
enum class ContentKind { LIVE, MOVIE, SERIES, EPISODE }
