package com.mivizo

import java.io.File
import java.util.concurrent.TimeUnit

/** Starts `python3 stubs/<name>.py 0` from the project root, waits for `READY <port>`; [close] stops it. */
class StubServer(name: String) : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", "stubs/$name.py", "0")
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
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
