/*
 * Hosts the whole UI in one Compose tree driven by MainViewModel. The model's state and
 * player-visibility flows are collected, turned into a SunsetActions bundle of callbacks and
 * rendered by SunsetEntry, with the player, dialogs, PIN screen and intro layered on top. The
 * Activity itself keeps only small UI state (intro, picture-in-picture, open trailer) and forwards
 * lifecycle events, Back presses and trailer requests to the model, saving progress before each
 * stop of playback. Key dispatch is wrapped to survive focus errors, and the Activity is recreated
 * when they repeat.
 */
package com.mivizo.app

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.mivizo.data.provider.XtreamUrls
import com.mivizo.feature.catalog.ClassicPin
import com.mivizo.feature.catalog.FocusRecovery
import com.mivizo.feature.catalog.PanelPickerContent
import com.mivizo.feature.catalog.SunsetActions
import com.mivizo.feature.catalog.SunsetEntry
import com.mivizo.feature.catalog.SunsetSection
import com.mivizo.player.SunsetPlayer
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A top-level flag outlives Activity recreation within the process, so once the intro has finished
 * it is not shown again; showIntro starts from its inverse.
 */
private var introPlayed = false

/** Tiempo mínimo del intro (lo que dura su vídeo) aunque el catálogo esté listo antes. */
private const val INTRO_DURATION_MS = 2_000L

/**
 * Hilt injects through the generated Hilt_MainActivity base. The model comes from viewModels(), so
 * it survives configuration changes and recreate().
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    internal val model: MainViewModel by viewModels()
    /**
     * These are Compose state, so assigning them from callbacks or key handling recomposes the
     * content set in onCreate.
     */
    var pipMode by mutableStateOf(false)
    var showIntro by mutableStateOf(!introPlayed)
    var trailerId by mutableStateOf<String?>(null)
    /**
     * Lazy, so the updater is built on first use, which is the check launched in onCreate.
     */
    val updater by lazy { AppUpdater(this) }

    fun isTv(): Boolean = (getSystemService(UI_MODE_SERVICE) as UiModeManager)
        .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in lifecycleScope, so the check is cancelled if the Activity is destroyed first.
        lifecycleScope.launch { updater.check() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the topmost layer first: PIN prompt, panel picker, details, then the
                // player (saving progress before stopping), then a return to HOME. Only on HOME
                // with nothing open does it save, stop and finish.
                when {
                    model.state.value.pinMode != null -> model.dismissPin()
                    model.state.value.showPanelPicker -> model.dismissPanelPicker()
                    model.state.value.selectedDetails != null -> model.dismissDetails()
                    model.playerVisible.value -> {
                        model.saveCurrentProgress()
                        model.stopPlayback()
                    }
                    model.state.value.section != SunsetSection.HOME -> model.section(SunsetSection.HOME)
                    else -> {
                        model.saveCurrentProgress()
                        model.stopPlayback()
                        finish()
                    }
                }
            }
        })
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            val playerVisible by model.playerVisible.collectAsStateWithLifecycle()
            val update by updater.state.collectAsStateWithLifecycle()

            // Keyed on both values, so a breadcrumb is recorded each time the section or the
            // player visibility changes.
            LaunchedEffect(state.section, playerVisible) {
                CrashReporter.breadcrumb("sección=${state.section} reproductor=$playerVisible")
            }
            // remember keeps the start time of the first composition, so recompositions do not
            // restart the intro timer.
            val introStartedAt = remember { SystemClock.elapsedRealtime() }
            // El intro se mantiene hasta que el catálogo está listo.
            val catalogReady = state.account != null && state.items.isNotEmpty()
            // Holds the intro for at least INTRO_DURATION_MS. A catalog ready at 700 ms waits
            // 1,300 ms more, while one ready at 2,500 ms hides the intro at once. If catalogReady
            // turns false again, the effect restarts and a pending delay is cancelled.
            LaunchedEffect(catalogReady) {
                if (catalogReady && !introPlayed) {
                    val shown = SystemClock.elapsedRealtime() - introStartedAt
                    if (shown < INTRO_DURATION_MS) delay(INTRO_DURATION_MS - shown)
                    showIntro = false
                    introPlayed = true
                }
            }
            // El idioma se aplica aquí, sin AppCompat: los diálogos lo leen por LocalContext.
            val localizedContext = remember(state.language) {
                createConfigurationContext(Configuration(resources.configuration).apply {
                    setLocale(Locale.forLanguageTag(state.language))
                })
            }
            // The arguments are positional and must follow the SunsetActions constructor order.
            // The wrapping lambdas drop null items before they reach the model.
            val actions = SunsetActions(
                model::login,
                model::demo,
                model::logout,
                model::section,
                model::query,
                model::category,
                { it?.let(model::select) },
                model::dismissDetails,
                { item, position -> model.play(item, position) },
                model::favorite,
                ::openTrailer,
                model::refresh,
                model::setLanguage,
                model::clearHistory,
                { model.play(it, add = true) },
                model::dismissPanelPicker,
                model::switchAccount,
                { it?.let { item -> model.play(item, preview = true) } },
                model::removeAccount,
                { model.section(SunsetSection.LIVE) },
                model::adultSection,
                { it?.let(model::pin) },
                model::dismissPin,
                model::parentalLock,
                model::changePin,
                model::lockAgain,
                { model.loadEpg(it) },
                { progress -> model.saveProgress(progress, false) }
            )

            // Both locals are provided, so stringResource and anything else reading them inside
            // this tree use the localized resources.
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides localizedContext.resources.configuration
            ) {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Box draws its children in declaration order, so the player, dialogs and PIN
                // screen sit over the entry screen and the intro sits over everything.
                Box(modifier = Modifier.fillMaxSize()) {
                    SunsetEntry(
                        state = state,
                        actions = actions,
                        update = update,
                        updater = updater,
                        activity = this@MainActivity,
                        coordinator = model.coordinator,
                        playerVisible = playerVisible,
                        pipMode = pipMode,
                        introPlays = showIntro,
                        isTv = isTv(),
                    )
                    if (playerVisible) {
                        SunsetPlayer(
                            coordinator = model.coordinator,
                            modifier = Modifier.fillMaxSize(),
                            onClose = model::playerClosed,
                            onAddPanel = model::openPanelPicker,
                            onProgress = model::saveProgress,
                            onPictureInPicture = ::enterPip
                        )
                    }
                    if (state.showPanelPicker) {
                        Dialog(onDismissRequest = model::dismissPanelPicker) {
                            // The trailing () invokes the composable that PanelPickerContent
                            // returns.
                            Surface(shape = RoundedCornerShape(16.dp)) { PanelPickerContent(state, actions, isTv())() }
                        }
                    }
                    if (trailerId != null) {
                        TrailerDialog(youtubeId = trailerId!!, onDismiss = { trailerId = null })
                    }
                    state.pinMode?.let { mode ->
                        ClassicPin(state, actions)
                    }
                    // Either the intro's own onDone or the catalog-ready effect can hide it. Both
                    // set introPlayed, so a recreated Activity starts without it.
                    if (showIntro) SunsetIntro(onDone = {
                        showIntro = false
                        introPlayed = true
                    })
                }
            }
            }
        }
    }

    // Los tráileres de YouTube se ven dentro de la app; el resto solo se abre fuera si es https.
    fun openTrailer(url: String) {
        // Progress is saved and playback stopped before any trailer path, including the ones that
        // then fail.
        model.saveCurrentProgress()
        model.stopPlayback()
        // YouTube links open in TrailerDialog through trailerId. Any other link goes to an
        // external app.
        val id = youtubeId(url)
        if (id != null) {
            trailerId = id
            return
        }
        try {
            val uri = Uri.parse(url)
            // A scheme other than https, including a null scheme from a link that has none, is
            // reported through trailerFailed and not launched.
            if (uri.scheme != "https") {
                model.trailerFailed()
                return
            }
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // This also covers startActivity throwing ActivityNotFoundException when no app
            // handles the link.
            model.trailerFailed()
        }
    }

    // Con el tráiler abierto, "Atrás" lo cierra. Un foco roto se intenta recuperar; si se repite, se recrea la Activity.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With a trailer open, Back is consumed on both key down and key up, and only the up
        // clears trailerId, so neither event reaches the back dispatcher.
        if (trailerId != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) trailerId = null
            return true
        }
        return try { super.dispatchKeyEvent(event) } catch (error: IllegalStateException) {
            val message = error.message.orEmpty()
            // Only IllegalStateExceptions whose message mentions focus are absorbed; "ocus" covers
            // both "focus" and "Focus". Any other one is rethrown.
            if (!message.contains("focusedChild") && !message.contains("ocus")) throw error
            Log.w("SunsetFocus", "foco roto en ${event.keyCode}", error)
            // Only key down is counted, so one broken press is not counted twice.
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Ráfaga: 2 rotos en 4 s = el árbol está inconsistente, se recrea la Activity.
                val now = SystemClock.elapsedRealtime()
                focusFailures.addLast(now)
                // Keeps a sliding 4 s window. Failures at 0 s and 3 s leave two entries and
                // recreate the Activity. Failures at 0 s and 5 s drop the first, so
                // FocusRecovery.recover() is tried, and the Activity is recreated only if that
                // returns false.
                while (focusFailures.isNotEmpty() && now - focusFailures.first() > 4_000L) focusFailures.removeFirst()
                CrashReporter.breadcrumb("foco roto (${focusFailures.size}) tecla=${event.keyCode}")
                CrashReporter.recordNonFatal(application, error)
                when {
                    focusFailures.size >= 2 -> { focusFailures.clear(); recreate() }
                    !FocusRecovery.recover() -> recreate()
                }
            }
            // The event is reported as handled even when recovery did nothing, so the failing key
            // does not propagate further.
            true
        }
    }
    /**
     * Initialized while the instance is constructed, before any key event can reach
     * dispatchKeyEvent.
     */
    private val focusFailures = ArrayDeque<Long>()

    // Salir al home con la reproducción principal activa la abre en ventana flotante.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPip()
    }

    /**
     * Reached both from leaving the app and from the player's own picture-in-picture button.
     */
    fun enterPip() {
        // Picture-in-picture requires a non-TV device on API 26 or later with the system feature,
        // a visible player and exactly one panel. Any other case returns silently.
        if (isTv()
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            || !model.playerVisible.value
            || model.coordinator.panels.value.size != 1
        ) return
        try {
            enterPictureInPictureMode(PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9)).build())
        } catch (_: Exception) {
            // Si el sistema rechaza el modo ventana, se sigue sin él.
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The new value reaches SunsetEntry on the next recomposition.
        pipMode = isInPictureInPictureMode
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so the updater's permission state is current whenever the app
        // comes back to the front.
        updater.refreshPermission()
    }

    override fun onStart() {
        super.onStart()
        model.onForeground()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the foreground always saves and stops. In picture-in-picture the Activity is
        // paused, not stopped, so the floating player keeps playing until its window is closed.
        model.saveCurrentProgress()
        model.stopPlayback()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Migas para el próximo informe de fallos.
        if (level >= TRIM_MEMORY_RUNNING_LOW) CrashReporter.breadcrumb(
            "memoria baja nivel=$level celdas=${model.coordinator.panels.value.size}"
        )
    }
}

/** Id del vídeo si la URL es de YouTube (XtreamUrls la deja como watch?v=ID). */
fun youtubeId(url: String): String? = XtreamUrls.youtubeTrailer(url)?.substringAfter("v=")

/** Tráiler de YouTube dentro de la app: su reproductor embebido en un WebView. */
@Composable
fun TrailerDialog(youtubeId: String, onDismiss: () -> Unit) {
    // Read here because stringResource needs the composition and cannot be called inside the
    // semantics block.
    val label = stringResource(R.string.trailer)
    // Turning off the platform default width lets the video span the screen width at 16:9.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AndroidView(
            factory = { c ->
                WebView(c).apply {
                    // JavaScript and playback without a user gesture let the embedded player start
                    // on its own with autoplay=1.
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    loadUrl("https://www.youtube.com/embed/$youtubeId?autoplay=1")
                }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).semantics { contentDescription = label }
        )
    }
}
