package com.mivizo

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts `python3 stubs/<name>.py <port>` from the project root (port 0 = a free one) with the extra
 * environment [env], waits for `READY <port>` and, given a [setting], points the app's endpoint
 * `mivizo.<setting>` at it (plus [path]); [close] stops it.
 */
class StubServer(
    name: String,
    env: Map<String, String> = emptyMap(),
    port: Int = 0,
    setting: String? = null,
    path: String = "",
) : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", "stubs/$name.py", "$port")
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .also { it.environment().putAll(env) }
        .start()

    /**
     * Blocks until the script's first line. Anything other than READY <port>, or end of output,
     * kills the process and fails construction.
     */
    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.takeIf { it.startsWith("READY ") }?.substringAfter(' ')?.trim()?.toInt()
        ?: run { process.destroy(); error("stub $name did not start") }

    val url: String get() = "http://127.0.0.1:$port"

    init {
        // A JVM system property, so it outlives close until someone clears it.
        if (setting != null) System.setProperty("mivizo.$setting", url + path)
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
