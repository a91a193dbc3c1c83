/*
 * Runs the video panels, one ExoPlayer each. add asks SessionPolicy to admit the key, then builds,
 * prepares and starts a muted player, records a Run for retry and timing, and publishes the panel
 * in panels. Every audio change goes through apply, which executes the policy's commands and then
 * sets isAudible from policy.audioKey. A PanelListener per player feeds the shared metrics, the
 * buffering flags and the end-of-playback callback, and sends errors to onError, which either
 * schedules a delayed retry or reports an incident and stops or evicts the panel. close releases
 * players only, so public removals pair it with a policy call.
 */
package com.mivizo.player

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.mivizo.app.CrashReporter
import com.mivizo.app.MultiviewIncident
import com.mivizo.core.ContentKind
import com.mivizo.core.PlaybackRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns one ExoPlayer per panel. SessionPolicy decides admission, eviction and the single audible
 * panel; RetryPolicy decides what a playback error does. All calls come from the main thread.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class PlaybackCoordinator(private val context: Context) {
    private val policy = SessionPolicy()
    /**
     * Main-thread scope for retry jobs; SupervisorJob keeps one failing job from cancelling the
     * others, and release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Panels in the order they were added; every change goes through update so collectors see a
     * new list.
     */
    private val mutablePanels = MutableStateFlow<List<PlaybackPanel>>(emptyList())
    private val mutableMetrics = MutableStateFlow(PlaybackMetrics())
    /**
     * tryEmit never suspends: up to 4 notices are buffered for slow collectors, and with no
     * collector nothing is kept.
     */
    private val mutableNotices = MutableSharedFlow<PlaybackNotice>(extraBufferCapacity = 4)
    private val mutableIncidents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * One Run per open panel key; close removes it, so listener events for a closed key find
     * nothing and return.
     */
    private val runs = mutableMapOf<String, Run>()
    /**
     * Both limits are kept so onError can reapply the account limit while lowering only the device
     * limit.
     */
    private var accountLimit: Int? = null
    private var deviceLimit: Int? = null
    /**
     * Read by limitVideo, so it applies to players built afterwards and, via setPreviewMode, to
     * existing ones.
     */
    private var previewMode = false
    private var progressCallback: ((Long, Long, Boolean) -> Unit)? = null

    val panels: StateFlow<List<PlaybackPanel>> = mutablePanels.asStateFlow()
    /** Shared metrics of the current session, fed by every panel. */
    val metrics: StateFlow<PlaybackMetrics> = mutableMetrics.asStateFlow()
    val notices: Flow<PlaybackNotice> = mutableNotices
    /** Support messages of playback errors that were not retried. */
    val incidents: Flow<String> = mutableIncidents
    /**
     * Compares the current panel count with the policy's capacity.
     */
    val canAddPanel: Boolean get() = mutablePanels.value.size < policy.capacity

    /** Retry and timing state of one panel's player. */
    private class Run(val startedAt: Long) {
        /**
         * Reset on each retry; effectiveAttempts gets the time since the latest start from it.
         */
        var restartedAt = startedAt
        /**
         * Set on the first rendered frame and never cleared, so a retried panel keeps counting as
         * having rendered.
         */
        var rendered = false
        var retries = 0
        /**
         * 0 means no stall in progress; otherwise the start of the current rebuffer.
         */
        var bufferingSince = 0L
        /**
         * Pending automatic retry, cancelled by retry and close.
         */
        var job: Job? = null
    }

    fun setLimits(accountLimit: Int?, deviceLimit: Int?) {
        this.accountLimit = accountLimit
        this.deviceLimit = deviceLimit
        // The policy has already dropped the evicted keys, so close, which only releases players,
        // is enough here.
        val change = policy.adjustLimits(accountLimit, deviceLimit)
        change.evictedKeys.forEach(::close)
        apply(change.audioCommands)
    }

    /** Replaces every panel with [request]; false when the policy refuses it. */
    fun play(request: PlaybackRequest, preview: Boolean): Boolean {
        // Clears all players and the policy before previewMode changes, so the new player alone
        // gets the new size limit.
        stopAll()
        previewMode = preview
        // Fresh metrics so the first frame and rebuffers of the old session do not carry over.
        mutableMetrics.value = PlaybackMetrics()
        return add(request)
    }

    /** Adds a panel for [request] next to the others; false for a duplicate or past the limit. */
    fun add(request: PlaybackRequest): Boolean {
        // Policy first: a refused key builds no player at all.
        val admission = policy.register(request.key)
        if (!admission.accepted) return false
        val player = ExoPlayer.Builder(context).build()
        player.addAnalyticsListener(PanelListener(request.key))
        val item = MediaItem.fromUri(request.uri)
        // A saved position is honoured only for non-live content with a position above 0; live
        // always starts at the default.
        if (request.startPositionMs > 0 && request.kind != ContentKind.LIVE) {
            player.setMediaItem(item, request.startPositionMs)
        } else {
            player.setMediaItem(item)
        }
        // Starts muted; only the policy's audio commands below can make it audible.
        player.volume = 0f
        limitVideo(player)
        player.prepare()
        player.playWhenReady = true
        // The Run and the panel must exist before apply, since Unmute finds the player through the
        // panel list.
        runs[request.key] = Run(SystemClock.elapsedRealtime())
        mutablePanels.update { it + PlaybackPanel(request, player) }
        apply(admission.audioCommands)
        return true
    }

    /** A preview keeps its players at SD size. */
    fun setPreviewMode(enabled: Boolean) {
        previewMode = enabled
        // Reapplies the cap to every open player, not only to new ones.
        mutablePanels.value.forEach { limitVideo(it.player) }
    }

    fun selectAudio(key: String) = apply(policy.selectAudio(key))

    fun onPanelClick(panel: PlaybackPanel) = selectAudio(panel.request.key)

    /** Prepares the panel's player again after an error; pending automatic retries are dropped. */
    fun retry(key: String) {
        val panel = panel(key) ?: return
        // Cancels a scheduled retry so it does not prepare again right after this one, and
        // restarts the timing window.
        runs[key]?.let { it.job?.cancel(); it.restartedAt = SystemClock.elapsedRealtime() }
        panel.player.prepare()
        panel.player.playWhenReady = true
        // Clears the error and retrying flags shown on the panel.
        updatePanel(key) { it.copy(retrying = false, errorCode = null) }
    }

    fun remove(key: String) {
        close(key)
        // Player first, then the policy's audio commands for the remaining panels.
        apply(policy.remove(key))
    }

    fun stopAll() {
        // Iterates the list captured before the loop; close replaces mutablePanels with a new list
        // and does not touch that snapshot.
        mutablePanels.value.forEach { close(it.request.key) }
        apply(policy.stop())
    }

    fun release() {
        stopAll()
        // After stopAll, so players are released before the scope goes away.
        scope.cancel()
    }

    /** Panels left once the player screen is gone are paused, not released. */
    fun pauseStoppedPanels() {
        // Players stay prepared and are not released.
        mutablePanels.value.forEach { it.player.pause() }
    }

    /** Position and duration in ms (duration 0 while unknown), or null without that panel. */
    fun position(key: String): Pair<Long, Long>? = panel(key)?.player?.let { player ->
        player.currentPosition to (player.duration.takeIf { it != C.TIME_UNSET } ?: 0L)
    }

    /** Called with position, duration and true when a panel plays to its end. */
    fun setProgressCallback(callback: ((Long, Long, Boolean) -> Unit)?) {
        progressCallback = callback
    }

    fun diagnostics(panel: PlaybackPanel, metrics: PlaybackMetrics): String {
        val player = panel.player
        // "-" until the player reports a non-zero width.
        val size = player.videoSize.takeIf { it.width > 0 }?.let { "${it.width}×${it.height}" } ?: "-"
        return buildString {
            appendLine("${panel.request.title} [${panel.request.kind}]${if (panel.isAudible) " 🔊" else ""}")
            appendLine("state=${player.playbackState} pos=${player.currentPosition / 1000}s video=$size")
            appendLine("firstFrame=${metrics.firstFrameMs ?: "-"}ms rebuffers=${metrics.rebufferCount} (${metrics.rebufferDurationMs}ms) dropped=${metrics.droppedFrames}")
            appendLine("bitrate=${metrics.bitrate ?: "-"} decoder=${metrics.decoder ?: "-"}")
            // Retries read 0 when the panel has no Run.
            append("error=${panel.errorCode ?: "-"} lastError=${metrics.errorCode ?: "-"} retries=${runs[panel.request.key]?.retries ?: 0}")
        }
    }

    private fun panel(key: String) = mutablePanels.value.firstOrNull { it.request.key == key }

    private fun updatePanel(key: String, change: (PlaybackPanel) -> PlaybackPanel) =
        mutablePanels.update { list -> list.map { if (it.request.key == key) change(it) else it } }

    /** Releases one panel's player without touching the policy. */
    private fun close(key: String) {
        // Unknown keys are ignored.
        val panel = panel(key) ?: return
        // Drops the Run and its pending retry before the player is released.
        runs.remove(key)?.job?.cancel()
        panel.player.release()
        mutablePanels.update { list -> list.filterNot { it.request.key == key } }
    }

    private fun apply(commands: List<AudioCommand>) {
        commands.forEach { command ->
            when (command) {
                // MuteAll silences every player, so a following Unmute leaves exactly one audible.
                AudioCommand.MuteAll -> mutablePanels.value.forEach { it.player.volume = 0f }
                is AudioCommand.Unmute -> panel(command.key)?.player?.volume = 1f
            }
        }
        // Flags follow the policy's audible key even when the command list is empty.
        val audible = policy.audioKey
        mutablePanels.update { list -> list.map { it.copy(isAudible = it.request.key == audible) } }
    }

    private fun limitVideo(player: ExoPlayer) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
            // Preview caps players at SD; otherwise any size limit is lifted.
            if (previewMode) setMaxVideoSizeSd() else clearVideoSizeConstraints()
        }.build()
    }

    private fun onError(key: String, error: PlaybackException) {
        // Errors from a panel already closed are ignored.
        val run = runs[key] ?: return
        val code = error.errorCode
        val now = SystemClock.elapsedRealtime()
        // RetryPolicy turns the stored count, the rendered flag and the time since the last start
        // into the attempt number to judge.
        val attempts = RetryPolicy.effectiveAttempts(run.retries, run.rendered, now - run.restartedAt)
        mutableMetrics.update { it.copy(errorCode = code) }
        if (RetryPolicy.shouldRetry(code, attempts, run.rendered)) {
            // The new count also sets the delay below.
            run.retries = attempts + 1
            updatePanel(key) { it.copy(retrying = true) }
            // Kept in the Run so retry or close can cancel it.
            run.job = scope.launch {
                delay(RetryPolicy.delayMs(run.retries, code))
                retry(key)
            }
            return
        }
        // Count includes the failing panel.
        val count = mutablePanels.value.size
        // A decoder out of capacity with several panels drops the failing panel and lowers the
        // device limit to what is left.
        val evict = code in RetryPolicy.CAPACITY_CODES && count > 1
        // Built only for errors that will not be retried.
        val incident = PlaybackIncident(
            errorCode = code,
            panels = count,
            rendered = run.rendered,
            retries = run.retries,
            decoder = mutableMetrics.value.decoder,
            playedSec = (now - run.startedAt) / 1000,
            cause = error.cause?.javaClass?.simpleName,
            action = if (evict) "evict" else "stop",
        )
        val message = with(incident) {
            "Error $errorCode · panels=$panels rendered=$rendered retries=$retries decoder=${decoder ?: "-"} " +
                "played=${playedSec}s cause=${cause ?: "-"} action=$action"
        }
        CrashReporter.recordNonFatal(context, MultiviewIncident(message))
        // Same text goes to the crash reporter and to incidents collectors.
        mutableIncidents.tryEmit(message)
        if (evict) {
            remove(key)
            // The device limit becomes one less than the panels open before the error: with 3
            // panels and no device limit, minOf(3, 2) = 2; with a limit of 4 it also becomes 2.
            setLimits(accountLimit, minOf(deviceLimit ?: count, count - 1))
            mutableNotices.tryEmit(PlaybackNotice.DEVICE_CAPACITY_REDUCED)
        } else {
            // The panel and its player stay open showing the code, so a manual retry can restart
            // them.
            updatePanel(key) { it.copy(retrying = false, errorCode = code) }
        }
    }

    private inner class PanelListener(private val key: String) : AnalyticsListener {
        override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
            val run = runs[key] ?: return
            val now = SystemClock.elapsedRealtime()
            val buffering = state == Player.STATE_BUFFERING
            // Only a stall after the first frame counts as a rebuffer.
            if (buffering && run.rendered) {
                // Stall start, closed by the next non-buffering state.
                run.bufferingSince = now
                mutableMetrics.update { it.copy(rebufferCount = it.rebufferCount + 1) }
            } else if (!buffering && run.bufferingSince > 0) {
                // Time since the stall began is added to the session total.
                val stalled = now - run.bufferingSince
                run.bufferingSince = 0
                mutableMetrics.update { it.copy(rebufferDurationMs = it.rebufferDurationMs + stalled) }
            }
            // The shared flag reflects whichever panel reported last, while each panel also keeps
            // its own flag.
            mutableMetrics.update { it.copy(isBuffering = buffering) }
            updatePanel(key) { it.copy(isBuffering = buffering) }
            if (state == Player.STATE_ENDED) {
                // Reports the final position, the duration and true to the progress callback when
                // playback ends.
                panel(key)?.player?.let { progressCallback?.invoke(it.currentPosition, it.duration, true) }
            }
        }

        override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
            val run = runs[key] ?: return
            // First frame counted once per Run.
            if (!run.rendered) {
                run.rendered = true
                // Measured from the first start, not the latest retry.
                val ms = SystemClock.elapsedRealtime() - run.startedAt
                // Keeps the earliest panel's value for the session.
                mutableMetrics.update { it.copy(firstFrameMs = it.firstFrameMs ?: ms) }
            }
        }

        /**
         * Drops are summed across all panels.
         */
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) =
            mutableMetrics.update { it.copy(droppedFrames = it.droppedFrames + droppedFrames) }

        /**
         * Size of whichever panel reported last.
         */
        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) =
            mutableMetrics.update { it.copy(width = videoSize.width, height = videoSize.height) }

        /**
         * Non-positive bitrates are stored as null.
         */
        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) = mutableMetrics.update { it.copy(bitrate = format.bitrate.takeIf { b -> b > 0 }) }

        /**
         * Name of the decoder initialized most recently on any panel.
         */
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) = mutableMetrics.update { it.copy(decoder = decoderName) }

        /**
         * Every player error goes through onError with this panel's key.
         */
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) =
            onError(key, error)
    }
}
