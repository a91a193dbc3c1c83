/*
 * Checks three rules that need no device: which update kind UpdatePolicy.decide picks, which
 * manifests UpdateInfo.parse accepts, and how CrashReporter.redact masks credentials in text.
 */
package com.mivizo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AppRulesTest {
    private val info = UpdateInfo(41, "0.9.6", "https://u.example/a.apk", "a".repeat(64), 10, 40, "")

    @Test fun updatePolicy() {
        assertEquals(UpdateKind.NONE, UpdatePolicy.decide(info, 41, 0, 0, 0))
        assertEquals(UpdateKind.OPTIONAL, UpdatePolicy.decide(info, 40, 0, 0, 0))
        // Un snooze vale solo para su versión y no frena una obligatoria.
        assertEquals(UpdateKind.NONE, UpdatePolicy.decide(info, 40, 5, 10, 41))
        assertEquals(UpdateKind.OPTIONAL, UpdatePolicy.decide(info, 40, 5, 10, 40))
        // Installed 39 gets MANDATORY even with the arguments that hid the offer from an installed
        // 40. With 40 and the same middle arguments, only the last one matters: 41, the offered
        // versionCode, gives NONE, while 40 gives OPTIONAL.
        assertEquals(UpdateKind.MANDATORY, UpdatePolicy.decide(info, 39, 5, 10, 41))
    }

    @Test fun updateInfoParse() {
        fun json(url: String, sha: String = "A".repeat(64), size: Long = 10) =
            """{"versionCode":41,"url":"$url","sha256":"$sha","sizeBytes":$size}"""
        // The upper-case hash comes back lower-case, so parse normalises sha256.
        assertEquals("a".repeat(64), UpdateInfo.parse(json("https://u.example/a.apk"), false)?.sha256)
        // Plain http passes only when the second argument is true. A short hash, size zero, 300
        // MiB or non-JSON text each give null.
        assertNull(UpdateInfo.parse(json("http://u.example/a.apk"), false))
        assertNotNull(UpdateInfo.parse(json("http://u.example/a.apk"), true))
        assertNull(UpdateInfo.parse(json("https://u.example/a.apk", sha = "abc"), false))
        assertNull(UpdateInfo.parse(json("https://u.example/a.apk", size = 0), false))
        assertNull(UpdateInfo.parse(json("https://u.example/a.apk", size = 300L * 1024 * 1024), false))
        assertNull(UpdateInfo.parse("no json", false))
    }

    @Test fun crashRedaction() {
        // Query values of username and password, URL user info and the two path segments after
        // /movie/, /series/ (and /live/) each become ***.
        assertEquals("x?username=***&password=***", CrashReporter.redact("x?username=ana&password=k1"))
        assertEquals("http://***@h/p", CrashReporter.redact("http://ana:k1@h/p"))
        assertEquals("parse(/movie/***/***/9.mp4)", CrashReporter.redact("parse(/movie/ana/k1/9.mp4)"))
        assertEquals("https://h:80/series/***/***/3.mkv", CrashReporter.redact("https://h:80/series/ana/k1/3.mkv"))
    }
}
