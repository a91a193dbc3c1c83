/*
 * Runs the app's main screen session: it signs in to a provider account or starts the demo
 * catalog, publishes catalog, favourites, watch progress and guide data into one SunsetUiState
 * flow, and drives playback, details, search and the parental PIN. Each sign-in, demo start or
 * logout bumps generation, and background jobs capture that number (and usually the account id) so
 * results from an earlier session are dropped. playEpoch does the same for playback, so navigation
 * or a new play request makes an in-flight play stale. Catalog work runs in one tracked operation
 * job, while filter, details, guide and progress saves each keep their own job or job set so they
 * can be cancelled or awaited.
 */
package com.mivizo.app

import android.app.Application
import android.content.res.Configuration
import android.os.SystemClock
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mivizo.core.Account
import com.mivizo.core.AdultContent
import com.mivizo.core.CatalogItem
import com.mivizo.core.CatalogRefresh
import com.mivizo.core.CatalogSnapshot
import com.mivizo.core.Category
import com.mivizo.core.ContentDetails
import com.mivizo.core.ContentKind
import com.mivizo.core.EpgEntry
import com.mivizo.core.Episode
import com.mivizo.core.ProgressIndex
import com.mivizo.core.ProviderFailure
import com.mivizo.core.ServerUrlInput
import com.mivizo.core.WatchProgress
import com.mivizo.data.provider.SunsetRepository
import com.mivizo.feature.catalog.SunsetSection
import com.mivizo.feature.catalog.SunsetUiState
import com.mivizo.player.PlaybackCoordinator
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

internal class MainViewModel(
    application: Application,
    internal val repository: SunsetRepository,
    val coordinator: PlaybackCoordinator
    ) : AndroidViewModel(application) {
        /**
         * Starts from the preset provider address returned by Endpoints.of, and marks the provider
         * as secure when that address begins with the https scheme, compared without regard to
         * case.
         */
        internal val mutableState: MutableStateFlow<SunsetUiState> = MutableStateFlow(
            Endpoints.of("provider", "http://iptv.example:8080").let { SunsetUiState(presetServerUrl = it, providerUsesHttps = it.startsWith("https://", true)) }
        )
        val state: StateFlow<SunsetUiState> = mutableState.asStateFlow()
        internal val mutablePlayer: MutableStateFlow<Boolean> = MutableStateFlow(false)
        val playerVisible: StateFlow<Boolean> = mutablePlayer.asStateFlow()
        /**
         * The single sign-in, demo or catalog-refresh job; clearSessionCaches cancels it, and
         * refresh and onForeground skip their work while it is still active.
         */
        private var operation: Job? = null
        /**
         * Incremented by navigation, stopPlayback, playerClosed and every non-add play call; play
         * captures the value and hands it to playLoaded.
         */
        internal var playEpoch = 0
        internal var searchJob: Job? = null
        internal var detailsJob: Job? = null
        /**
         * Session counter bumped by demo, startLogin and logout; async work compares its captured
         * copy against it before writing state.
         */
        internal var generation = 0
        /**
         * episodeProgressItems and episodeSeries mirror the last ProgressIndex so they can be read
         * without the state flow; episodeQueue holds the episodes that follow the one now playing.
         */
        internal var episodeProgressItems: List<CatalogItem> = emptyList()
        internal var episodeSeries: Map<String, String> = emptyMap()
        internal var episodeQueue: List<Episode> = emptyList()
        /**
         * Guide jobs keyed by item key; an entry is present only while a request for that channel
         * is running, which stops duplicate fetches.
         */
        private val epgInFlight = mutableMapOf<String, Job>()
        /**
         * Time each guide entry was cached, used both for the 15-minute freshness check and for
         * picking which channel to evict.
         */
        private val epgFetchedAt = mutableMapOf<String, Long>()
        /**
         * Concurrent set, because invokeOnCompletion handlers are not guaranteed to run on the
         * main thread; playerClosed joins these jobs before reading the progress index.
         */
        private val pendingSaves: MutableSet<Job> = ConcurrentHashMap.newKeySet()
        @Volatile
        internal var filterCache: FilterCache? = null
        internal val settings = LocalSettings(application)
        internal val deviceLimit = DeviceCapacity.estimate(application)
        /**
         * Category keys flagged by AdultContent.keys for the current catalog; cleared with the
         * session and reset by each catalog publish.
         */
        internal var adultKeys: Set<String> = emptySet()
        /**
         * Salts the PIN with a fixed prefix, hashes it with SHA-256 and renders the 32 digest
         * bytes as 64 lowercase hex characters, two per byte, with negative bytes formatted as
         * unsigned; only this hash is ever compared or stored.
         */
        private fun hash(pin: String): String = MessageDigest.getInstance("SHA-256")
            .digest("sunset-pin:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }

        /**
         * Each launch runs for the whole ViewModel lifetime: language, parental lock and PIN
         * presence are copied from settings into the state, section changes leave a crash
         * breadcrumb, and player incidents are shown as long toasts.
         */
        init {
            viewModelScope.launch { settings.language.collect { value -> mutableState.update { it.copy(language = value) } } }
            viewModelScope.launch {
                state.map { it.section }.distinctUntilChanged().collect {
                    CrashReporter.breadcrumb("sección: ${it.name}")
                }
            }
            viewModelScope.launch {
                coordinator.incidents.collect { message ->
                    Toast.makeText(application, message, Toast.LENGTH_LONG).show()
                }
            }
            // Reads the last account id once; if it still matches a saved account, that account is
            // signed in through the same path as a manual switch.
            viewModelScope.launch {
                settings.lastAccountId.first()?.let { id ->
                    repository.savedAccounts().firstOrNull { it.id == id }?.let { account -> loginStored(account) }
                }
            }
            viewModelScope.launch { settings.parentalLock.collect { value -> mutableState.update { it.copy(parentalLock = value) } } }
            viewModelScope.launch { settings.pinHash.collect { value -> mutableState.update { it.copy(hasPin = value != null) } } }
            // Trend rows are loaded once and survive later resets, since reset copies trendRows
            // forward.
            viewModelScope.launch {
                val rows = TrendsClient(application).load()
                mutableState.update { it.copy(trendRows = rows) }
            }
        }

        /**
         * Order matters: progress is saved while the panels still exist, then playback stops and
         * session jobs are cancelled before the new generation begins.
         */
        fun demo() {
            saveCurrentProgress()
            stopPlayback()
            clearSessionCaches()
            generation += 1
            mutableState.update { reset(it, loading = true, isDemo = true) }
            operation = viewModelScope.launch {
                val catalog = withContext(Dispatchers.IO) {
                    repository.demoCatalog()
                }
                setCatalogAdults(catalog.categories, catalog.items)
                // The demo account has no provider limit, so the coordinator is given a fixed
                // allowance of 4 together with the device estimate.
                coordinator.setLimits(4, deviceLimit)
                mutableState.update { it.copy(items = catalog.items, categories = catalog.categories, loading = false) }
                filter()
            }
        }

        fun trailerFailed() = fail(R.string.error_trailer)

        /**
         * Builds a fresh state that keeps only settings-derived fields, saved accounts, the preset
         * server and trend rows; account, catalog, favourites, progress, guide and selection all
         * return to their defaults, and providerUsesHttps goes back to the preset's scheme.
         */
        internal fun reset(
            state: SunsetUiState,
            loading: Boolean = false,
            isDemo: Boolean = false
        ) = SunsetUiState(
            loading = loading,
            isDemo = isDemo,
            language = state.language,
            savedAccounts = state.savedAccounts,
            parentalLock = state.parentalLock,
            hasPin = state.hasPin,
            presetServerUrl = state.presetServerUrl,
            providerUsesHttps = state.presetServerUrl.startsWith("https://", true),
            lastServerUrl = state.lastServerUrl,
            trendRows = state.trendRows
        )

        /**
         * Keeps the private episode mirrors and the published state in step from one index.
         */
        private fun applyProgressIndex(index: ProgressIndex) {
            episodeProgressItems = index.episodes
            episodeSeries = index.episodeSeries
            mutableState.update { it.copy(seriesProgress = index.series, episodeSeries = index.episodeSeries) }
        }

        /**
         * Cancels the operation, details and search jobs and empties the per-session episode and
         * adult data; it does not touch the state flow, so callers reset that themselves.
         */
        private fun clearSessionCaches() {
            operation?.cancel()
            detailsJob?.cancel()
            searchJob?.cancel()
            episodeProgressItems = emptyList()
            episodeSeries = emptyMap()
            episodeQueue = emptyList()
            clearEpgRequests()
            adultKeys = emptySet()
        }

        /**
         * Rejects blank credentials, and rejects a non-blank server that ServerUrlInput.normalize
         * cannot accept; a blank server is passed on as null.
         */
        fun login(
            label: String,
            username: String,
            password: String,
            serverUrl: String?
        ) {
            if (username.isBlank() || password.isBlank()) return fail(R.string.error_credentials_empty)
            val configured = serverUrl.orEmpty().trim()
            if (configured.isNotEmpty() && ServerUrlInput.normalize(configured) == null) return fail(R.string.error_server_invalid)
            startLogin(label, username, password, configured.takeIf(String::isNotEmpty))
        }

        // Devuelve la URL escrita solo si difiere de la preconfigurada.
        private fun SunsetUiState.typedServer(serverUrl: String?): String {
            // Example: a typed value that differs from the normalised preset only by a trailing
            // slash or letter case yields an empty string, so only a genuinely different server is
            // remembered. An unparsable preset is compared in its raw form.
            val typed = serverUrl?.trim()?.trimEnd('/').orEmpty()
            val preset = (ServerUrlInput.normalize(presetServerUrl) ?: presetServerUrl).trimEnd('/')
            return if (!typed.equals(preset, ignoreCase = true)) typed else ""
        }

        private fun loginStored(account: Account) {
            startLogin(
                account.label,
                account.credentials.username,
                account.credentials.password,
                account.credentials.serverUrl,
                account
            )
        }

        /**
         * Username and password are registered with CrashReporter before any other step, so later
         * reports can recognise them as secrets.
         */
        private fun startLogin(
            label: String,
            username: String,
            password: String,
            serverUrl: String?,
            stored: Account? = null
        ) {
            CrashReporter.registerSecrets(listOf(username, password))
            saveCurrentProgress()
            stopPlayback()
            clearSessionCaches()
            generation += 1
            // Captured before launching so startLoginFlow can tell whether a newer sign-in or
            // logout has superseded it.
            val current = generation
            mutableState.update {
                // storedLogin records whether the attempt came from a saved account rather than
                // typed credentials.
                reset(it, loading = true).copy(
                    storedLogin = stored != null,
                    lastServerUrl = it.typedServer(serverUrl)
                )
            }
            operation = viewModelScope.launch {
                startLoginFlow(stored, current, label, username, password, serverUrl.orEmpty())
            }
        }

        // Como mucho 60 canales en memoria: se descarta la guía pedida hace más tiempo.
        private fun cacheEpg(key: String, entries: List<EpgEntry>, fetchedAt: Long) {
            // The new key's timestamp is written first, so the eviction loop can measure its age;
            // a key with no recorded time counts as 0 and is evicted first, and the key just added
            // is never removed.
            epgFetchedAt[key] = fetchedAt
            mutableState.update { state ->
                val map = state.epgByKey.toMutableMap()
                map[key] = entries
                while (map.size > 60) {
                    val oldest = map.keys.filter { it != key }.minByOrNull { epgFetchedAt[it] ?: 0L } ?: break
                    map.remove(oldest)
                    epgFetchedAt.remove(oldest)
                }
                state.copy(epgByKey = map)
            }
        }

        /**
         * Revalidates a real account when the app returns to the foreground, but not for the demo,
         * not while another operation runs, not while lastValidatedMs is zero, and not within 10
         * minutes of the last stamp.
         */
        fun onForeground() {
            val snapshot = mutableState.value
            val account = snapshot.account ?: return
            if (snapshot.isDemo || operation?.isActive == true) return
            val now = SystemClock.elapsedRealtime()
            if (lastValidatedMs == 0L || now - lastValidatedMs < 10 * 60_000) return
            // Stamped before the request, so repeated foreground events during the call are
            // throttled as well.
            lastValidatedMs = now
            val epoch = generation
            // True only while no new session has started and the same account is still shown;
            // checked after every suspension.
            fun current() = epoch == generation && state.value.account?.id == account.id
            operation = viewModelScope.launch {
                try {
                    val fresh = repository.login(
                        account.label,
                        account.credentials.username,
                        account.credentials.password,
                        account.credentials.serverUrl
                    )
                    if (!current()) return@launch
                    // Connection limits are reapplied from the freshly returned account, since the
                    // provider may have changed its maximum.
                    coordinator.setLimits(accountLimit(fresh), deviceLimit)
                    mutableState.update { it.copy(account = fresh) }
                    // A failure to read refresh times is treated as if no refresh times were
                    // recorded, while cancellation still propagates.
                    val refreshedAt = try {
                        settings.catalogRefreshed(fresh.id)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        emptyMap()
                    }
                    // Only the content kinds that CatalogRefresh reports as stale are downloaded;
                    // an empty result leaves the catalog as it is.
                    val stale = CatalogRefresh.staleKinds(
                        refreshedAt,
                        System.currentTimeMillis(),
                        state.value.items.isNotEmpty()
                    )
                    if (stale.isEmpty()) return@launch
                    CrashReporter.breadcrumb("primer plano: se actualiza ${stale.joinToString { it.name }}")
                    mutableState.update { it.copy(loading = true) }
                    val catalog = downloadCatalog(fresh, stale) { current() }
                    if (current()) finishCatalog(fresh, catalog)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (!current()) return@launch
                    // Unauthorized, expired and invalid-server errors end the session: playback
                    // and jobs stop, the state resets, the error is shown and the account is no
                    // longer restored at launch.
                    val permanent = error is ProviderFailure.Unauthorized ||
                        error is ProviderFailure.Expired ||
                        error is ProviderFailure.InvalidServer
                    if (permanent) {
                        stopPlayback()
                        detailsJob?.cancel()
                        searchJob?.cancel()
                        clearEpgRequests()
                        episodeQueue = emptyList()
                        mutableState.update { reset(it) }
                        fail(error)
                        settings.setLastAccountId(null)
                    } else {
                        // Backoff for transient errors. Example: a failure at now = 100 min stores
                        // 92 min, so the 10-minute gate opens again at 102 min, two minutes later.
                        lastValidatedMs = now - 10 * 60_000 + 2 * 60_000
                        mutableState.update { it.copy(loading = false) }
                    }
                }
            }
        }

        fun switchAccount(account: Account) = loginStored(account)

        /**
         * Same teardown order as startLogin; clearing the remembered account is best effort, and
         * any failure there is discarded by runCatching.
         */
        fun logout() {
            saveCurrentProgress()
            stopPlayback()
            clearSessionCaches()
            generation += 1
            mutableState.update { reset(it) }
            viewModelScope.launch {
                runCatching {
                    settings.setLastAccountId(null)
                }
            }
        }

        fun section(section: SunsetSection) {
            // A locked adult section opens the PIN prompt instead of switching.
            if (section == SunsetSection.ADULT && mutableState.value.adultLocked) { adultSection(); return }
            playEpoch += 1
            // Only a preview is stopped; a full-screen player keeps running when the section
            // changes.
            if (mutableState.value.previewItem != null) stopPlayback()
            detailsJob?.cancel()
            mutableState.update {
                it.copy(
                    error = null,
                    section = section,
                    query = "",
                    categoryId = null,
                    selectedDetails = null,
                    previewItem = null
                )
            }
            // The filter runs with the cleared query and category, so the new section starts
            // unfiltered.
            filter()
        }

        fun query(query: String) {
            mutableState.update { it.copy(query = query) }
            filter()
        }

        /**
         * Counts adult items against keys computed from the same category list, so the count and
         * adultKeys always come from the same catalog.
         */
        private fun setCatalogAdults(categories: List<Category>, items: List<CatalogItem>) {
            adultKeys = AdultContent.keys(categories)
            mutableState.update {
                it.copy(adultCount = items.count { item -> AdultContent.isAdult(item, adultKeys) })
            }
        }

        fun category(id: String?) {
            mutableState.update { it.copy(categoryId = id) }
            filter()
        }

        /**
         * Last call wins: the earlier filter job is cancelled and the new one works on the state
         * as it is at this moment.
         */
        fun filter() {
            searchJob?.cancel()
            val snapshot = mutableState.value
            searchJob = viewModelScope.launch {
                applyFilter(snapshot)
            }
        }

        fun dismissDetails() {
            // Bumping playEpoch makes any play that is still loading from the details sheet stale.
            playEpoch += 1
            detailsJob?.cancel()
            mutableState.update { it.copy(selectedDetails = null, detailsLoading = false) }
        }

        /**
         * Shows a placeholder built only from the item at once, then fills it in asynchronously.
         */
        fun select(item: CatalogItem) {
            detailsJob?.cancel()
            mutableState.update {
                it.copy(
                    error = null,
                    selectedDetails = ContentDetails(item),
                    detailsLoading = true
                )
            }
            // TMDB en paralelo: no bloquea la ficha IPTV.
            tmdbJob?.cancel()
            // Only movies and series get a tmdbFichas lookup, and its result is written only if
            // the same item is still selected when it arrives.
            if (item.kind == ContentKind.MOVIE || item.kind == ContentKind.SERIES) {
                tmdbJob = viewModelScope.launch {
                    val ficha = tmdbFichas.ficha(item) ?: return@launch
                    val selected = mutableState.value.selectedDetails?.item?.key
                    if (selected == item.key) mutableState.update { it.copy(tmdbFicha = ficha) }
                }
            }
            val account = mutableState.value.account
            // The account and generation are captured now so applySelection works on the session
            // that was current when the item was chosen.
            val current = generation
            detailsJob = viewModelScope.launch {
                applySelection(account, item, current)
            }
        }

        /**
         * Stops every panel and hides both the player and the panel picker; the playEpoch bump
         * makes pending play requests stale.
         */
        fun stopPlayback() {
            playEpoch += 1
            coordinator.stopAll()
            mutablePlayer.value = false
            mutableState.update { it.copy(showPanelPicker = false, previewItem = null) }
        }

        fun saveProgress(
            progress: WatchProgress,
            refresh: Boolean = true
        ) {
            // Positions or durations of zero or less are ignored, which keeps empty progress
            // entries out of the list.
            if (progress.positionMs <= 0L || progress.durationMs <= 0L) return
            val account = mutableState.value.account
            // Replaces any entry with the same key and appends the new one, so the latest save
            // sits at the end of the list.
            mutableState.update { state ->
                state.copy(
                    progress = state.progress.filterNot { it.key == progress.key } + progress
                )
            }
            // Without an account, as in the demo, the progress stays only in memory.
            if (account == null) return
            val job = viewModelScope.launch {
                try {
                    repository.saveProgress(account.id, progress)
                    // saveCurrentProgress passes refresh = false so saving several panels does not
                    // reload the index once per panel.
                    if (!refresh) return@launch
                    val index = repository.progressIndex(account)
                    if (mutableState.value.account?.id == account.id) {
                        applyProgressIndex(index)
                        filter()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (mutableState.value.account?.id == account.id) fail(error)
                }
            }
            pendingSaves.add(job)
            job.invokeOnCompletion { pendingSaves.remove(job) }
        }

        /**
         * With no account the filter runs at once; otherwise pending saves finish first, so the
         * reloaded index includes the positions just written.
         */
        fun playerClosed() {
            playEpoch += 1
            mutablePlayer.value = false
            mutableState.update { it.copy(previewItem = null) }
            val account = mutableState.value.account ?: return filter()
            viewModelScope.launch {
                pendingSaves.toList().joinAll()
                // An index failure is ignored and the filter still runs on the current data.
                runCatching {
                    repository.progressIndex(account)
                }.onSuccess { index ->
                    if (mutableState.value.account?.id == account.id) applyProgressIndex(index)
                }
                filter()
            }
        }

        /**
         * Series are never played directly; they open their details instead.
         */
        fun play(item: CatalogItem, startPositionMs: Long = 0L, preview: Boolean = false, add: Boolean = false) {
            val s = mutableState.value
            if (item.kind == ContentKind.SERIES) return select(item)
            detailsJob?.cancel()
            // Preview and add requests leave the queue as it is. Example: details list E1 to E5
            // and E3 is played, so the queue becomes E4, E5; playing E4 later from that queue
            // leaves E5; anything else clears it.
            if (!preview && !add) {
                episodeQueue = when { item.kind == ContentKind.EPISODE && s.selectedDetails?.episodes?.any { it.item.key == item.key } == true -> s.selectedDetails!!.episodes.dropWhile { it.item.key != item.key }.drop(1); item.kind == ContentKind.EPISODE && episodeQueue.any { it.item.key == item.key } -> episodeQueue.dropWhile { it.item.key != item.key }.drop(1); else -> emptyList() }
            }
            val wasVisible = mutablePlayer.value
            // Adding a panel keeps the current epoch so it does not make the running playback
            // stale.
            if (!add) playEpoch += 1
            val epoch = playEpoch
            viewModelScope.launch {
                val saved = s.progress.firstOrNull { it.key == item.key }
                // An explicit start position above zero wins, then the saved position from the
                // snapshot, then 0.
                val startMs = startPositionMs.takeIf { it > 0L } ?: saved?.positionMs ?: 0L
                if (preview) mutableState.update { it.copy(previewItem = item) }
                playLoaded(s, item, startMs, epoch, wasVisible, add, preview)
            }
        }

        /**
         * Only live channels have a guide, and only signed-in accounts fetch one.
         */
        fun loadEpg(item: CatalogItem, force: Boolean = false) {
            if (item.kind != ContentKind.LIVE) return
            val snapshot = mutableState.value
            val account = snapshot.account ?: return
            val key = item.key
            val now = System.currentTimeMillis()
            val cached = snapshot.epgByKey[key]
            val recent = epgFetchedAt[key]?.let { now - it < 15 * 60_000 } == true
            val nowSeconds = now / 1000
            // covers is true when some cached entry has both bounds and spans the current second.
            val covers = cached?.any { entry ->
                val start = entry.startSeconds
                val end = entry.endSeconds
                start != null && end != null && start <= nowSeconds && nowSeconds < end
            } == true
            // Unless forced, a fetch newer than 15 minutes is reused when nothing is cached, when
            // it covers now, or when it came back empty; a recent list whose entries have all
            // ended is fetched again.
            if (!force && recent && (cached == null || covers || cached.isEmpty())) return
            if (epgInFlight.containsKey(key)) return
            val requestGeneration = generation
            // Started lazily so the job is in epgInFlight before its body can run; if it started
            // eagerly and failed at once, its finally block would run before the entry existed and
            // leave a stale entry behind.
            val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
                try {
                    val entries = repository.epg(account, item)
                    if (requestGeneration == generation && mutableState.value.account?.id == account.id) {
                        cacheEpg(key, entries, System.currentTimeMillis())
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Tras un fallo se vuelve a pedir al cabo de un minuto.
                    if (requestGeneration == generation && mutableState.value.account?.id == account.id) {
                        // Backdates the timestamp: fetchedAt = now - 14 min, so the 15-minute
                        // freshness check expires after one minute, and the cached entries are
                        // kept.
                        cacheEpg(
                            key,
                            mutableState.value.epgByKey[key] ?: emptyList(),
                            System.currentTimeMillis() - 15 * 60_000 + 60_000
                        )
                    }
                } finally {
                    // Removes the entry only if it still points to this job, so a newer request
                    // registered after clearEpgRequests is not dropped.
                    if (epgInFlight[key] === coroutineContext[Job]) epgInFlight.remove(key)
                }
            }
            epgInFlight[key] = job
            job.start()
        }

        fun setLanguage(language: String) {
            viewModelScope.launch {
                try {
                    settings.setLanguage(language)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    fail(error)
                }
            }
        }

        /**
         * Removing the active account logs out first; removal also stops it being restored at
         * launch and then reloads the saved list for the state.
         */
        fun removeAccount(account: Account) {
            if (mutableState.value.account?.id == account.id) logout()
            viewModelScope.launch {
                try {
                    if (settings.lastAccountId.first() == account.id) settings.setLastAccountId(null)
                    repository.removeAccount(account.id)
                    val saved = repository.savedAccounts()
                    mutableState.update { it.copy(savedAccounts = saved) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    fail(error)
                }
            }
        }

        /**
         * The message is resolved with the app's chosen language from the state rather than the
         * device locale, by building a configuration context for that language tag.
         */
        fun fail(resource: Int) {
            val context = getApplication<Application>()
            val configured = Configuration(context.resources.configuration)
                .apply { setLocale(Locale.forLanguageTag(mutableState.value.language)) }
            val message = context.createConfigurationContext(configured).getString(resource)
            mutableState.update { it.copy(error = message) }
        }

        /**
         * Maps each known ProviderFailure to its own message; any other exception falls back to
         * the generic one.
         */
        internal fun fail(error: Exception) = fail(
            when (error) {
                is ProviderFailure.Unauthorized -> R.string.error_unauthorized
                is ProviderFailure.Expired -> R.string.error_expired
                is ProviderFailure.Unreachable -> R.string.error_network
                is ProviderFailure.InvalidResponse -> R.string.error_response
                is ProviderFailure.NotFound -> R.string.error_missing
                is ProviderFailure.LimitReached -> R.string.error_limit
                is ProviderFailure.InvalidServer -> R.string.error_server_invalid
                else -> R.string.error_generic
            }
        )

        /**
         * Publishes a complete catalog, with fromCache taken from the repository's last catalog
         * load.
         */
        internal suspend fun finishCatalog(account: Account, snapshot: CatalogSnapshot) {
            publishCatalog(account, snapshot, fromCache = repository.lastCatalogFromCache, loading = false)
        }

        /**
         * Sorting runs on the default dispatcher and yields the prepared catalog, its adult keys
         * and the adult count in one step. The light path serves partial downloads and skips the
         * repository reads that the full path needs.
         */
        internal suspend fun publishCatalog(
            account: Account,
            catalog: CatalogSnapshot,
            fromCache: Boolean,
            loading: Boolean,
            light: Boolean = false,
            isCurrent: () -> Boolean = { true }
        ) {
            val (prepared, keys, adults) = withContext(Dispatchers.Default) {
                sortCatalog(catalog)
            }
            // Security follows the account's own server, not the preset.
            val secure = account.credentials.serverUrl.startsWith("https://", true)
            if (light) {
                if (!isCurrent()) return
                adultKeys = keys
                mutableState.update {
                    it.copy(
                        account = account,
                        isDemo = false,
                        providerUsesHttps = secure,
                        fromCache = fromCache,
                        loading = loading,
                        error = null,
                        categories = prepared.categories,
                        items = prepared.items,
                        adultCount = adults
                    )
                }
                filter()
                return
            }
            // Four repository reads suspend here, so isCurrent is checked again afterwards, before
            // any field or state is written.
            val favorites = repository.favorites(account.id)
            val history = repository.progress(account.id)
            val accounts = repository.savedAccounts()
            val index = repository.progressIndex(account)
            if (!isCurrent()) return
            episodeProgressItems = index.episodes
            episodeSeries = index.episodeSeries
            adultKeys = keys
            mutableState.update {
                it.copy(
                    account = account,
                    isDemo = false,
                    providerUsesHttps = secure,
                    fromCache = fromCache,
                    loading = loading,
                    error = null,
                    categories = prepared.categories,
                    items = prepared.items,
                    favorites = favorites,
                    progress = history,
                    seriesProgress = index.series,
                    episodeSeries = index.episodeSeries,
                    adultCount = adults,
                    savedAccounts = accounts
                )
            }
            filter()
        }

        internal suspend fun downloadCatalog(
            account: Account,
            kinds: List<ContentKind>,
            isCurrent: () -> Boolean
        ): CatalogSnapshot {
            // Called once per finished kind: the refresh time is recorded (failures are ignored,
            // cancellation is not), and a partial snapshot is published on the main thread as a
            // light update while loading stays true.
            return repository.catalog(account, kinds) { kind, partial ->
                try {
                    settings.markCatalogRefreshed(account.id, kind, System.currentTimeMillis())
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
                if (partial != null) withContext(Dispatchers.Main.immediate) {
                    if (isCurrent()) publishCatalog(account, partial, fromCache = false, loading = true, light = true, isCurrent = isCurrent)
                }
            }
        }

        /**
         * A missing limit stays null; zero or negative limits become 1.
         */
        internal fun accountLimit(account: Account): Int? = account.info.maxConnections?.coerceAtLeast(1)

        /**
         * The demo reloads through demo(); for an account, every kind in CatalogRefresh.ORDER is
         * downloaded, unless an operation is already running.
         */
        fun refresh() {
            val snapshot = mutableState.value
            if (snapshot.isDemo) return demo()
            val account = snapshot.account ?: return
            if (operation?.isActive == true) return
            val current = generation
            fun activeGeneration() = current == generation && state.value.account?.id == account.id
            operation = viewModelScope.launch {
                mutableState.update { it.copy(loading = true, error = null) }
                try {
                    val catalog = downloadCatalog(account, CatalogRefresh.ORDER) { activeGeneration() }
                    if (activeGeneration()) finishCatalog(account, catalog)
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) {
                    if (activeGeneration()) {
                        mutableState.update { it.copy(loading = false) }
                        fail(error)
                    }
                }
            }
        }


        /**
         * byKind and byKey are mutable maps, so entries can be added after the cache object is
         * built even though its references are fixed.
         */
        internal class FilterCache(
            val items: List<CatalogItem>,
            val keys: Set<String>,
            val base: List<CatalogItem>,
            val byKind: MutableMap<ContentKind, List<CatalogItem>>,
            val byKey: MutableMap<String, CatalogItem>
        )

        fun openPanelPicker() {
            mutableState.update { it.copy(showPanelPicker = true) }
        }

        fun dismissPanelPicker() {
            mutableState.update { it.copy(showPanelPicker = false) }
        }

        /**
         * pinThenAdult tells pin() to enter the adult section after a PIN is created or entered;
         * without a stored PIN the user is asked to create one.
         */
        fun adultSection() {
            val state = mutableState.value
            if (!state.adultLocked) return section(SunsetSection.ADULT)
            pinThenAdult = true
            mutableState.update { it.copy(pinMode = if (it.hasPin) "unlock" else "create", pinError = false) }
        }

        fun dismissPin() {
            pinThenAdult = false
            mutableState.update { it.copy(pinMode = null, pinError = false) }
        }

        /**
         * Changing starts by checking the old PIN, or creates one when none exists; it never leads
         * into the adult section.
         */
        fun changePin() {
            pinThenAdult = false
            mutableState.update { it.copy(pinMode = if (it.hasPin) "change_old" else "create", pinError = false) }
        }

        /**
         * Leaves the adult section when it is on screen, so locked content does not stay visible.
         */
        fun lockAgain() {
            mutableState.update { it.copy(adultUnlocked = false) }
            if (mutableState.value.section == SunsetSection.ADULT) section(SunsetSection.HOME)
        }

        /**
         * Switching the lock off with a PIN set asks for the PIN first; otherwise the setting is
         * written in the background and the state is updated at once, which also re-locks adult
         * content.
         */
        fun parentalLock(enabled: Boolean) {
            val state = mutableState.value
            if (!enabled && state.hasPin) {
                pinThenAdult = false
                mutableState.update { it.copy(pinMode = "disable", pinError = false) }
            } else {
                viewModelScope.launch {
                    try {
                        settings.setParentalLock(enabled)
                    } catch (error: Exception) {
                        fail(error)
                    }
                }
                mutableState.update { it.copy(parentalLock = enabled, adultUnlocked = false) }
                if (enabled && state.section == SunsetSection.ADULT) section(SunsetSection.HOME)
            }
        }

        /**
         * Codes must be 4 to 6 digits; the mode is read from the state at the moment of the call.
         */
        fun pin(code: String) {
            val state = mutableState.value
            if (!code.matches(Regex("\\d{4,6}"))) {
                mutableState.update { it.copy(pinError = true) }
                return
            }
            viewModelScope.launch {
                val stored = settings.pinHash.first()
                // Both sides are hashes, so no plain PIN is compared or stored.
                val correct = stored != null && stored == hash(code)
                when (state.pinMode) {
                    "create", "change_new" -> {
                        try {
                            settings.setPinHash(hash(code))
                        } catch (error: Exception) {
                            fail(error)
                            return@launch
                        }
                        mutableState.update {
                            it.copy(pinMode = null, pinError = false, hasPin = true, adultUnlocked = if (pinThenAdult) true else it.adultUnlocked)
                        }
                        if (pinThenAdult) {
                            pinThenAdult = false
                            section(SunsetSection.ADULT)
                        }
                    }
                    "change_old" -> mutableState.update {
                        if (correct) it.copy(pinMode = "change_new", pinError = false) else it.copy(pinError = true)
                    }
                    "unlock" -> if (correct) {
                        mutableState.update { it.copy(pinMode = null, pinError = false, adultUnlocked = true) }
                        pinThenAdult = false
                        section(SunsetSection.ADULT)
                    } else mutableState.update { it.copy(pinError = true) }
                    "disable" -> if (correct) {
                        try {
                            settings.setParentalLock(false)
                        } catch (error: Exception) {
                            fail(error)
                        }
                        mutableState.update { it.copy(pinMode = null, pinError = false, parentalLock = false) }
                    } else mutableState.update { it.copy(pinError = true) }
                    else -> mutableState.update { it.copy(pinMode = null) }
                }
            }
        }

        /**
         * Clears the maps before cancelling, so each cancelled job's finally block finds no entry
         * of its own and removes nothing.
         */
        internal fun clearEpgRequests() {
            val pending = epgInFlight.values.toList()
            epgInFlight.clear()
            epgFetchedAt.clear()
            pending.forEach(Job::cancel)
        }

        /**
         * The demo toggles favourites in memory only; an account toggles through the repository
         * and re-reads the full set, writing it only if the account is still current.
         */
        fun favorite(item: CatalogItem) {
            val snapshot = mutableState.value
            if (snapshot.isDemo) {
                mutableState.update {
                    it.copy(favorites = if (item.key in it.favorites) it.favorites - item.key else it.favorites + item.key)
                }
                filter()
                return
            }
            val account = snapshot.account ?: return
            viewModelScope.launch {
                try {
                    repository.toggleFavorite(account.id, item.key)
                    val favorites = repository.favorites(account.id)
                    if (mutableState.value.account?.id == account.id) {
                        mutableState.update { it.copy(favorites = favorites) }
                        filter()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (mutableState.value.account?.id == account.id) fail(error)
                }
            }
        }

        /**
         * The in-memory progress and episode mirrors are cleared only after the repository
         * succeeds and the same account is still active.
         */
        fun clearHistory() {
            val account = mutableState.value.account
            viewModelScope.launch {
                if (account == null) return@launch
                try {
                    repository.clearProgress(account.id)
                    if (mutableState.value.account?.id != account.id) return@launch
                    episodeProgressItems = emptyList()
                    episodeSeries = emptyMap()
                    episodeQueue = emptyList()
                    mutableState.update {
                        it.copy(
                            progress = emptyList(),
                            seriesProgress = emptyMap(),
                            episodeSeries = emptyMap()
                        )
                    }
                    filter()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (mutableState.value.account?.id == account.id) fail(error)
                }
            }
        }

        /**
         * Live panels are skipped, and so are panels whose position is unknown; refresh is false
         * because callers stop or replace playback right after.
         */
        fun saveCurrentProgress() {
            coordinator.panels.value.filter { it.request.kind != ContentKind.LIVE }.forEach { panel ->
                val position = coordinator.position(panel.request.key) ?: return@forEach
                saveProgress(
                    WatchProgress(panel.request.key, position.first, position.second, System.currentTimeMillis()),
                    refresh = false
                )
            }
        }

        /**
         * Releases the coordinator before the ViewModel scope is cancelled.
         */
        override fun onCleared() {
            coordinator.release()
            super.onCleared()
        }

        /**
         * Job for the tmdbFichas lookup; select cancels it before starting a new one.
         */
        private var tmdbJob: Job? = null

        /**
         * Elapsed-realtime stamp of the last revalidation; while it is zero, onForeground does
         * nothing.
         */
        internal var lastValidatedMs = 0L

        // Fichas TMDB de la pantalla de detalle.
        private val tmdbFichas = TmdbFichaClient()


    /**
     * Set only while a PIN prompt was opened by adultSection; every other PIN entry point clears
     * it.
     */
    private var pinThenAdult = false
}
