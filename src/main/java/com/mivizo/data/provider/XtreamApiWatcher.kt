package com.mivizo.data.provider

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import okhttp3.Call

/**
 * This suspends until the watching coroutine is cancelled and never returns normally.
 */
internal suspend fun Call.watchCancellation(owner: CoroutineContext) {
    try {
        awaitCancellation()
    } finally {
        // The owner is no longer active only if it was cancelled. A call that
        // completed normally must not be cancelled here.
        if (!owner.isActive) cancel()
    }
}
