/*
 * Lays out the touch-screen catalog as a modal drawer wrapped around either the selected item's
 * detail page or a column holding a top bar, a message line and the current section's body.
 * PhoneShell picks that body from a local search flag and state.section. PhoneLive shows a live
 * preview drawn from the coordinator's panels, then category chips and one row per channel.
 * PhoneDetails merges the ficha service's data into the selected item and lists its seasons,
 * episodes and cast, and PhoneEpisodeRow plays one episode. Selection, category and playback
 * requests go out through SunsetActions, while the drawer, search flag, notice, chosen season and
 * expanded flag stay in local Compose state.
 */
package com.mivizo.feature.catalog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mivizo.app.Background
import com.mivizo.app.Cyan
import com.mivizo.app.Magenta
import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentDetails
import com.mivizo.core.ContentKind
import com.mivizo.core.Episode
import com.mivizo.core.Progress
import com.mivizo.player.PlaybackCoordinator
import com.mivizo.player.SunsetVideoSurface
import kotlinx.coroutines.launch

// Touch shell: the drawer with the sections, a top bar, the section's screen and the detail page
// over it. Home, the grids, search and settings are the Neon screens.
@Composable
fun PhoneShell(state: SunsetUiState, actions: SunsetActions, coordinator: PlaybackCoordinator, playerVisible: Boolean) {
    // Starts closed; the drawer is opened only by the menu button and closed through close, both
    // via scope because open and close suspend.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Local only: entering search leaves state.section untouched, so leaving search shows the same
    // section again.
    var searching by remember { mutableStateOf(false) }
    // Message posted by NeonHome or NeonSettings through their callbacks; while set it wins over
    // state.error.
    var notice by remember { mutableStateOf<String?>(null) }
    // A new error replaces the notice.
    LaunchedEffect(state.error) { if (state.error != null) notice = null }
    // The drawer closes while the entry's action runs; a section change also leaves search.
    val close: (() -> Unit) -> Unit = remember(drawer, scope) {
        { action -> scope.launch { drawer.close() }; searching = false; action() }
    }
    // Forwards to onSelect, which is expected to fill state.selectedDetails and so switch this
    // shell to PhoneDetails.
    val openItem: (CatalogItem) -> Unit = { actions.onSelect(it) }
    // Back leaves search before MainActivity's own handling (details, sections, exit).
    BackHandler(enabled = searching) { searching = false }
    Surface(Modifier.fillMaxSize(), color = Background, contentColor = Color.White) {
        ModalNavigationDrawer(
            drawerState = drawer,
            drawerContent = {
                ModalDrawerSheet(drawerContainerColor = Background) { CatalogDrawerSheetContent(actions, state, close) }
            },
        ) {
            val details = state.selectedDetails
            // A selected item replaces the whole column, top bar included, so the detail page
            // leaves through its own back icon (onDismissDetails).
            if (details != null) PhoneDetails(details, state, actions) else Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ scope.launch { drawer.open() } }) { Icon(Icons.Filled.Menu, "Menu") }
                    // The search label replaces the section title while searching, because the
                    // body then shows search whatever the section is.
                    Text(
                        if (searching) stringResource(R.string.search) else sectionTitle(state.section),
                        Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    // Toggles search without touching the drawer or the section.
                    IconButton({ searching = !searching }) { Icon(Icons.Filled.Search, stringResource(R.string.search)) }
                }
                // Notice first, error second: with both set, the notice is shown until a new error
                // clears it.
                val message = notice ?: state.error
                // The colour shows the source: message equals notice only when notice is non-null,
                // so null notice means the error text in Magenta and otherwise the notice in Cyan.
                message?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = if (notice == null) Magenta else Cyan) }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Order matters: search is tested first so it overrides every section. HOME,
                    // LIVE and SETTINGS have their own screens, and MOVIES, SERIES, FAVORITES and
                    // ADULT all fall through to NeonGrid.
                    when {
                        searching -> NeonSearch(state, openItem, null, false)
                        state.section == SunsetSection.HOME -> NeonHome(state, actions, openItem, { notice = it }, false)
                        state.section == SunsetSection.LIVE -> PhoneLive(state, actions, coordinator, playerVisible)
                        state.section == SunsetSection.SETTINGS -> NeonSettings(state, actions) { notice = it }
                        else -> NeonGrid(state, actions, openItem)
                    }
                }
            }
        }
    }
}

// Live list: the preview on top (with the guide's current programme), the category chips and one
// PhoneLiveItemContent row per channel. Tap previews, tap again plays, long press opens details.
@Composable
internal fun PhoneLive(state: SunsetUiState, actions: SunsetActions, coordinator: PlaybackCoordinator, playerVisible: Boolean) {
    // Only LIVE-kind categories become chips, even though state.categories holds every kind.
    val categories = state.categories.filter { it.kind == ContentKind.LIVE }
    // Id-to-name lookup for the channel rows, rebuilt only when state.categories changes, since
    // categories is derived from it.
    val catName = remember(state.categories) { categories.associate { it.id to it.name } }
    // Until the list is ready no rows are composed, so stale items from another section never show
    // here.
    val items = if (state.listReady) state.visibleItems else emptyList()
    val preview = state.previewItem
    Column(Modifier.fillMaxSize()) {
        // The preview block appears only with a preview item and while the full player is hidden,
        // so the two never show at once.
        if (preview != null && !playerVisible) {
            // Collected inside the branch, so panels are observed only while the preview is shown.
            val panels by coordinator.panels.collectAsState()
            // Keyed on the channel key, so the guide is requested once per newly previewed
            // channel, not on every recomposition.
            LaunchedEffect(preview.key) { actions.onLoadEpg(preview) }
            // The surface appears only once the coordinator holds a panel for this key; before
            // that only the title and programme line show.
            panels.firstOrNull { it.request.key == preview.key }?.let {
                SunsetVideoSurface(it, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            }
            // One timestamp in seconds feeds both epgCurrent and NEpgProgress, so the chosen
            // programme and its bar agree.
            val now = System.currentTimeMillis() / 1000
            Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                Text(preview.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A channel with no guide loaded yet passes an empty list to epgCurrent.
                NEpgProgress(Progress.epgCurrent(state.epgByKey[preview.key].orEmpty(), now), now)
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "all" chip comes first and is selected when no category id is set; tapping it
            // sends null.
            item { KindChip(stringResource(R.string.all_categories), state.categoryId == null) { actions.onCategory(null) } }
            // Keyed by category id so chips keep identity when the list changes.
            items(categories, key = { it.id }) { KindChip(it.name, state.categoryId == it.id) { actions.onCategory(it.id) } }
        }
        // Built once per composition and called per index by the lazy column below.
        val row = PhoneLiveItemContent(items, preview, actions, state, catName)
        LazyColumn(Modifier.weight(1f)) {
            // Count-based form: keys come from each item's key and content types from
            // PhoneLiveContentType, both built over the same items list as row.
            items(
                count = items.size,
                key = PhoneLiveKey({ it.key }, items),
                contentType = PhoneLiveContentType(PhoneLiveDefaultContentType(), items),
            ) { index -> row.invoke(this, index) }
        }
    }
}

// Detail page: backdrop, DetailItemContent, the season chips with their episodes, and the cast.
// The ficha service's overview and cast stand in for the provider's when it has them.
@Composable
internal fun PhoneDetails(details: ContentDetails, state: SunsetUiState, actions: SunsetActions) {
    val base = details.item
    // A ficha for another item is ignored, so a late answer for a previous selection never leaks
    // in.
    val ficha = state.tmdbFicha?.takeIf { it.itemKey == base.key }
    // Each field is replaced only when the ficha has something: a blank overview keeps base.plot
    // and an empty cast keeps base.cast.
    val item = ficha?.let { f ->
        base.copy(plot = f.overview?.takeIf { it.isNotBlank() } ?: base.plot, cast = f.cast.map { it.name }.ifEmpty { base.cast })
    } ?: base
    val episodes = details.episodes
    // Distinct, ascending season numbers; episodes in seasons 2, 1, 2 give [1, 2].
    val seasons = remember(episodes) { episodes.map { it.season }.distinct().sorted() }
    // Saved series progress decides the next episode; without it the first listed episode, and
    // null when there are no episodes.
    val next = state.seriesProgress[base.key]?.episode ?: episodes.firstOrNull()
    // Chosen season starts at next's season, else the first season, else 0; it resets when the
    // item or its seasons change.
    val season = remember(base.key, seasons) { mutableStateOf(next?.season ?: seasons.firstOrNull() ?: 0) }
    // Collapsed again for each new item.
    val expanded = remember(base.key) { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            // The brand brush sits under the image, so the header has colour while loading or with
            // no URL.
            Box(Modifier.fillMaxWidth().height(220.dp).background(brandBrush(base.key))) {
                // Backdrop preferred, poster as fallback.
                AsyncImage(
                    model = item.backdropUrl ?: item.imageUrl, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
                IconButton(actions.onDismissDetails, Modifier.padding(4.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.close))
                }
            }
        }
        item {
            // Shows the merged item, while progress and favourites are looked up by the provider
            // item's key.
            DetailItemContent(item, state, next, actions, state.progressOf(base.key), seasons, expanded, base.key in state.favorites)
        }
        if (seasons.isNotEmpty()) {
            item { SeasonRowItem(seasons, season)(this) }
            // Only the chosen season's episodes, keyed by each episode's item key.
            items(episodes.filter { it.season == season.value }, key = { it.item.key }) { PhoneEpisodeRow(it, base, state, actions) }
        }
        // Uses the merged cast, so ficha names win when present.
        if (item.cast.isNotEmpty()) item { CastRowItem(item)(this) }
    }
}

// One episode: code, clean title and watched bar; a tap plays it from its saved position.
@Composable
internal fun PhoneEpisodeRow(ep: Episode, series: CatalogItem, state: SunsetUiState, actions: SunsetActions) {
    // Saved position of this episode, or 0 to start from the beginning.
    val start = state.progressOf(ep.item.key)?.positionMs ?: 0L
    // The click action is rebuilt only when actions, episode or start position change.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = remember(actions, ep, start) { PlayEpisodeAction(actions, ep, start) })
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width code column keeps titles aligned across rows.
        Text(Progress.episodeCode(ep, ""), Modifier.width(72.dp), color = Cyan, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            // A title that is blank after cleaning falls back to the localized episode number.
            Text(
                Progress.cleanEpisodeTitle(ep.item.title, series.title).ifBlank { stringResource(R.string.episode_number, ep.number) },
                fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The bar appears only when a watched fraction exists for the episode.
            state.watchedFractionOf(ep.item)?.let {
                LinearProgressIndicator({ it }, Modifier.fillMaxWidth().padding(top = 4.dp), color = Cyan, trackColor = Outline)
            }
        }
    }
}
