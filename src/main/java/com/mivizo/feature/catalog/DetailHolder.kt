package com.mivizo.feature.catalog

import com.mivizo.core.ContentDetails

/** Mutable holder for the current content details. */
class DetailHolder { var details: ContentDetails? = null }
