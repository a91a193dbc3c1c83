package com.mivizo.player

import androidx.media3.common.PlaybackException

/**
 * Pure policy for playback error recovery.
 */
object RetryPolicy {
    /** Transient source/transport failures. */
    val RETRYABLE = setOf(
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
    )
    /** Codes that classify as remote-capacity. */
    val CAPACITY_CODES: Set<Int> =
        setOf(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED)
    /** Decoder failures that are retried only after frames have rendered. */
    val DECODER_TRANSIENT = setOf(
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
    )
    /** Max retries before degrading to a normal failure. */
    private const val MAX_RETRIES = 2
    /** A long, rendered failure-free run resets the budget so it behaves like a fresh session. */
    private const val STABLE_RUN_MS = 60_000L

    /** Attempts that count against [MAX_RETRIES], reset after [STABLE_RUN_MS] of clean playback. */
    fun effectiveAttempts(retries: Int, renderedSinceStart: Boolean, playingMs: Long): Int =
        if (renderedSinceStart && playingMs >= STABLE_RUN_MS) 0 else retries

    /**
     * Retries a capped set of transient source errors. Decoder failures only count as transient
     * after frames rendered.
     */
    fun shouldRetry(errorCode: Int, attemptsSoFar: Int, hadRendered: Boolean): Boolean =
        attemptsSoFar < MAX_RETRIES &&
            (errorCode in RETRYABLE || (hadRendered && errorCode in DECODER_TRANSIENT))

    /** Transport retries wait 1.5s then 3s; decoder retries wait 2.5s then 5s. */
    fun delayMs(attempt: Int, errorCode: Int): Long =
        if (errorCode in DECODER_TRANSIENT) (if (attempt <= 1) 2_500L else 5_000L)
        else (if (attempt <= 1) 1_500L else 3_000L)
}
