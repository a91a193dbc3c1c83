package com.mivizo

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mivizo.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test (its name keeps it out of `mvn test`): starts the stand-ins from
 * stubs/, points the app at them, starts MainActivity under Robolectric and writes what the screen
 * shows to target/screenshots/<ui>-<step>.png, while the intro plays and after it.
 * `mvn -B test -Dtest=AppRun -Dui=tv` (or `-Dui=touch`, the default); `-Dupdate=on` also starts the
 * update server, whose offer then shows instead of the login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test fun run() {
        val ui = System.getProperty("ui", "touch")
        if (ui == "tv") {
            // The qualifiers give the resources a 960×540 dp landscape television configuration.
            // The UiModeManager shadow also reports TV mode, for code that asks it rather than the
            // resources.
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
            val modes = ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java)
            shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            idle(Duration.ofMillis(500))
            scenario.onActivity { shot(it, "$ui-intro") }
            // -Dseconds sets the wait before the second shot, 5 by default.
            idle(Duration.ofSeconds(System.getProperty("seconds", "5").toLong()))
            scenario.onActivity { shot(it, "$ui-after-intro") }
        }
    }

    private fun idle(time: Duration) {
        val step = Duration.ofMillis(100)
        var left = time
        // Advances the main looper in 100 ms steps, and the short real sleep lets other threads
        // post results. Example: 500 ms runs 6 steps, since a remainder of zero still runs one.
        while (!left.isNegative) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
            left = left.minus(step)
        }
    }

    private fun shot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        // Draws the decor view as laid out now; the NATIVE graphics mode makes it draw real
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    companion object {
        private val stubs = mutableListOf<StubServer>()

        @BeforeClass @JvmStatic fun startStubs() {
            for ((name, setting, path) in listOf(
                Triple("xtream_provider", "provider", ""),
                Triple("ficha_service", "ficha", "/api/ficha"),
                Triple("trends_feed", "trends", "/api/tendencias"),
                Triple("crash_collector", "crash", "/api/crash"),
                Triple("update_server", "update", "/api/manifest"),
            ).filter { it.first != "update_server" || System.getProperty("update") == "on" }) {
                stubs += StubServer(name, setting = setting, path = path)
            }
        }

        @AfterClass @JvmStatic fun stopStubs() = stubs.forEach { it.close() }
    }
}
