package com.mivizo

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts `python3 stubs/<name>.py <port>` from the project root (port 0 = a free one) with the extra
 * environment [env], waits for `READY <port>`; [close] stops it.
 */
class StubServer(name: String, env: Map<String, String> = emptyMap(), port: Int = 0) : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", "stubs/$name.py", "$port")
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .also { it.environment().putAll(env) }
        .start()

    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.takeIf { it.startsWith("READY ") }?.substringAfter(' ')?.trim()?.toInt()
        ?: run { process.destroy(); error("stub $name did not start") }

    val url: String get() = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
