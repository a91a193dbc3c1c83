/*
 * Creates the repository and playback coordinator directly from a context; each call builds a new
 * instance, so any sharing is up to callers.
 */
package com.mivizo.app

import android.content.Context
import com.mivizo.data.provider.SunsetRepository
import com.mivizo.player.PlaybackCoordinator

/** Manual dependency wiring, no DI framework. */
object AppModule {
    fun repository(context: Context): SunsetRepository =
        SunsetRepository(context, Endpoints.of("provider", "http://iptv.example:8080"))

    fun coordinator(context: Context): PlaybackCoordinator = PlaybackCoordinator(context)
}
