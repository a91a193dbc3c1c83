package com.mivizo.feature.catalog

/** One cast member; [photoUrl] may be absent. */
data class CastMember(val name: String, val character: String, val photoUrl: String?)
