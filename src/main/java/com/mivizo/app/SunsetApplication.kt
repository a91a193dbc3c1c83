/*
 * The Application entry point. It installs the crash reporter, then uploads crashes stored on
 * disk, and it supplies the app-wide Coil image loader.
 */
package com.mivizo.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class SunsetApplication : Hilt_SunsetApplication(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        // Las caídas que quedaron en disco se suben al arrancar.
        CrashReporter.flushPending(this)
    }

    /**
     * Images fade in over 180 ms and are cached regardless of server cache headers. The memory
     * cache is capped at 15% of the app's available memory.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .crossfade(180)
        .respectCacheHeaders(false)
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizePercent(0.15)
                .build()
        }
        .build()
}
