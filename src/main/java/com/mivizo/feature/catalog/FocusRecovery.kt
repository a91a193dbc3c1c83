package com.mivizo.feature.catalog

/** Global hook for restoring focus. [recover] returns true if a handler was set and ran
 * without throwing. */
object FocusRecovery {
    @Volatile var handler: (() -> Unit)? = null
    /**
     * A throwing handler is swallowed and reported as false, so a caller can fall back.
     */
    fun recover(): Boolean = handler?.let { runCatching { it() }.isSuccess } ?: false
}
