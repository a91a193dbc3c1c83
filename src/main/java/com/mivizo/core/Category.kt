package com.mivizo.core

/** Categoría del proveedor; su [id] es único dentro de un [kind]. */
data class Category(val id: String, val name: String, val kind: ContentKind)
