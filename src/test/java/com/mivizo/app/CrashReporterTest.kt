/*
 * Follows one non-fatal report from recording to upload. First the crash endpoint is unreachable,
 * so the report is written under filesDir/crashes with the registered secret and the /live/ path
 * credentials masked. Then flushPending sends it to the crash_collector script, which lists what
 * it received, and the folder ends up empty.
 */
package com.mivizo.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.mivizo.StubServer
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    /**
     * Has a class of its own so the uploaded text can be matched by its name.
     */
    private class LeakyFailure(message: String) : RuntimeException(message)

    /** Espera a que acaben las subidas en curso. */
    private fun awaitFlush() = Thread.getAllStackTraces().keys
        .filter { it.name == "sunset-crash-flush" }.forEach { it.join(10_000) }

    @Test fun crashReportIsSavedRedactedAndUploaded() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StubServer("crash_collector").use { collector ->
            try {
                // Sin backend el informe queda en disco.
                System.setProperty("mivizo.crash", "http://127.0.0.1:9/api/crash")
                // Registered before the failure is recorded, so the secret is masked wherever it
                // appears in the message.
                CrashReporter.registerSecrets(listOf("s3cret"))
                CrashReporter.recordNonFatal(app, LeakyFailure("GET http://iptv.example:8080/live/pepe/s3cret/1.ts?password=s3cret"))
                awaitFlush()
                // single() also checks that exactly one report file was written.
                val saved = File(app.filesDir, "crashes").listFiles()!!.single().readText()
                assertFalse(saved.contains("s3cret") || saved.contains("pepe"))

                System.setProperty("mivizo.crash", collector.url + "/api/crash")
                CrashReporter.flushPending(app)
                awaitFlush()
                // A GET on the same path returns the received reports as a JSON array.
                val reports = JsonParser.parseString(URL(collector.url + "/api/crash").readText()).asJsonArray
                assertEquals(1, reports.size())
                val exception = reports[0].asJsonObject["exception"].asString
                assertTrue(exception, exception.contains("LeakyFailure") && exception.contains("/live/***/***"))
                assertFalse(exception.contains("s3cret"))
                assertTrue(File(app.filesDir, "crashes").listFiles()!!.isEmpty())
            } finally {
                System.clearProperty("mivizo.crash")
            }
        }
    }
}
