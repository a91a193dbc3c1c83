/*
 * Replaces every player error with one fixed localized message, whatever the exception.
 */
package com.mivizo.player

import android.content.Context
import android.util.Pair
import androidx.media3.common.ErrorMessageProvider
import androidx.media3.common.PlaybackException

internal class SunsetErrorMessages(
    private val context: Context,
) : ErrorMessageProvider<PlaybackException> {
    /**
     * Every error maps to code 0 and the same string, so callers can't tell errors apart from this
     * result.
     */
    override fun getErrorMessage(error: PlaybackException): Pair<Int, String> =
        Pair(0, context.getString(R.string.sunset_player_error))
}
