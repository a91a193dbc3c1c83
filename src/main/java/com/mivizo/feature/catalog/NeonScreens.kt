/*
 * Compose screens of the TV layout: home shelves, a section's poster grid, live channels with
 * preview and guide, an on-screen keyboard search, settings, item detail, and the cells of
 * multiview. Each screen reads a SunsetUiState and reports choices through SunsetActions or
 * callbacks such as openItem. Initial focus follows one pattern: a FocusRequester is attached to
 * one element, and a LaunchedEffect waits briefly and asks for focus inside runCatching. Lists
 * take their list state from LocalNeonNav under a key per screen, such as "home" or
 * "live:<categoryId>".
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivizo.catalog.R
import com.mivizo.core.AdultContent
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.Episode
import com.mivizo.core.Progress
import com.mivizo.player.PlaybackCoordinator
import com.mivizo.player.PlaybackPanel
import com.mivizo.player.SunsetVideoSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Home: renewal notice, events row, continue row, then the shelves.
@Composable
fun NeonHome(state: SunsetUiState, actions: SunsetActions, openItem: (CatalogItem) -> Unit, onNotice: (String) -> Unit, covered: Boolean) {
    val nav = LocalNeonNav.current
    val first = remember { FocusRequester() }
    // Keyed by kind and id, so "MOVIE:12" and "SERIES:12" stay apart, as category ids only need to
    // be unique within a kind.
    val catName = remember(state.categories) { state.categories.associate { "${it.kind}:${it.id}" to it.name } }
    // Only the first card per key survives, so entries that map to the same card show once in the
    // continue row.
    val continueCards = remember(state.continueItems, state.seriesProgress) {
        state.continueItems.map { state.continueCardOf(it) }.distinctBy { it.key }
    }
    val events = remember(state.liveItems, state.categories) { HomeRows.events(state.liveItems, state.categories) }
    // Starts empty and is recomputed in a coroutine whenever items or categories change; until
    // then the hero shelf is dropped by the filter below.
    val hero by produceState(emptyList<CatalogItem>(), state.items, state.categories) {
        value = neonHomeCandidates(state.categories, state.items)
    }
    // The filter binds to the two fixed shelves only; the shelves from neonHomeShelves are
    // appended after it unfiltered, and the list index becomes each shelf's item key.
    val shelves = listOf(
        stringResource(R.string.hero_general) to hero,
        stringResource(R.string.recently_added) to state.featuredItems.sortedWith(NeonHomeAddedSecondsComparator()),
    ).filter { it.second.isNotEmpty() } + remember(state.items, state.trendRows, continueCards) {
        neonHomeShelves(state, continueCards, state.trendRows, catName)
    }
    // Names the row that carries the first FocusRequester: the events row when there are events,
    // otherwise the shelves.
    val firstRow = if (events.isNotEmpty()) "events" else "shelf"
    val renewal = renewalMessage(state)
    LazyColumn(state = nav.list("home"), contentPadding = PaddingValues(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp)) {
        renewal?.let { item("renewal") { Text(it, Modifier.padding(horizontal = EDGE), style = NType.label.copy(color = NMagenta)) } }
        // Shown only after loading ends, so an empty catalog is not announced during the first
        // load.
        if (state.items.isEmpty() && !state.loading) item("empty") {
            Text(stringResource(R.string.catalog_empty), Modifier.padding(horizontal = EDGE), style = NType.title)
        }
        // Rows use fixed keys and shelves use their index, so "shelf:0" is whichever shelf comes
        // first.
        if (events.isNotEmpty()) item("events") { NeonHomeEventsRow(events, catName, firstRow, first, actions, nav)(this) }
        if (continueCards.isNotEmpty()) item("continue") {
            NShelf(stringResource(R.string.continue_watching), continueCards, state, openItem, null)
        }
        shelves.forEachIndexed { si, (title, list) ->
            item("shelf:$si") { NeonHomeShelfItem(title, list, state, openItem, si, firstRow, first)(this) }
        }
    }
    // Re-runs when the focus row changes or the screen stops being covered; it waits 60 ms before
    // asking, and runCatching absorbs the exception requestFocus throws when the requester is not
    // attached to any element.
    LaunchedEffect(firstRow, covered) {
        if (!covered) { delay(60); runCatching { first.requestFocus() } }
    }
}

// Listing of a section: category chips and a poster grid of the visible items.
/** Título de una sección, como lo muestran la cabecera táctil y la rejilla. */
@Composable
internal fun sectionTitle(section: SunsetSection): String = stringResource(
    when (section) {
        // The when is an expression, so it must cover every section; a new SunsetSection needs its
        // string here.
        SunsetSection.HOME -> R.string.home
        SunsetSection.LIVE -> R.string.live
        SunsetSection.MOVIES -> R.string.movies
        SunsetSection.SERIES -> R.string.series
        SunsetSection.FAVORITES -> R.string.favorites
        SunsetSection.ADULT -> R.string.adult_section
        SunsetSection.SETTINGS -> R.string.settings
    }
)

@Composable
fun NeonGrid(state: SunsetUiState, actions: SunsetActions, openItem: (CatalogItem) -> Unit) {
    val kind = CatalogGroups.kindOf(state.section)
    // Adult shows only adult-named categories of every kind, favorites shows no chips, and other
    // sections show their kind's categories minus adult-named ones.
    val cats = when (state.section) {
        SunsetSection.ADULT -> state.categories.filter { AdultContent.isAdultCategory(it.name) }
        SunsetSection.FAVORITES -> emptyList()
        else -> state.categories.filter { it.kind == kind && !AdultContent.isAdultCategory(it.name) }
    }
    val list = state.visibleItems
    Column(Modifier.fillMaxSize().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(sectionTitle(state.section), Modifier.padding(horizontal = EDGE), style = NType.display)
        // The chip row appears only when there are categories to pick.
        if (cats.isNotEmpty()) LazyRow(contentPadding = PaddingValues(horizontal = EDGE), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The all chip is selected while categoryId is null and resets it to null when
            // clicked.
            item { NChip(stringResource(R.string.all_categories), state.categoryId == null, { actions.onCategory(null) }) }
            // Keys join kind and id because the adult section mixes kinds whose ids may repeat,
            // e.g. LIVE7 and MOVIE7.
            items(cats, key = { it.kind.name + it.id }) { c ->
                NChip(if (state.section == SunsetSection.ADULT) HomeRows.adultChipLabel(c, cats) else c.name,
                    state.categoryId == c.id, { actions.onCategory(c.id) })
            }
        }
        // Waits for listReady, so no empty message is shown until the list is ready.
        if (state.listReady && list.isEmpty()) Text(
            stringResource(if (state.section == SunsetSection.FAVORITES) R.string.favorites_empty else R.string.tv_category_empty_title),
            Modifier.padding(horizontal = EDGE), style = NType.title,
        )
        LazyVerticalGrid(GridCells.Adaptive(150.dp), contentPadding = PaddingValues(horizontal = EDGE, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Cells go by index with a content type from ContentTypeAt; the grid gives them no
            // key.
            items(list.size, contentType = ContentTypeAt(NullContentType, list)) { i ->
                val item = list[i]
                NPoster(item, item.key in state.favorites, state.watchedFractionOf(item), { openItem(item) })
            }
        }
    }
}

// Live: category chips, channel rows with the guide line, and the preview with the guide of the lit channel.
@Composable
fun NeonLive(state: SunsetUiState, actions: SunsetActions, coordinator: PlaybackCoordinator, playerVisible: Boolean) {
    val nav = LocalNeonNav.current
    val highlighted = remember { mutableStateOf<CatalogItem?>(null) }
    // Only live, non-adult categories, so id alone is a unique key for names and chips here.
    val cats = state.categories.filter { it.kind == ContentKind.LIVE && !AdultContent.isAdultCategory(it.name) }
    val catName = cats.associate { it.id to it.name }
    val panels by coordinator.panels.collectAsState()
    // The first coordinator panel is shown as preview only while the full player is hidden and a
    // preview item is set; otherwise the hint text shows.
    val preview = panels.firstOrNull().takeIf { !playerVisible && state.previewItem != null }
    val now = rememberNowSeconds()
    Row(Modifier.fillMaxSize().padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LazyRow(contentPadding = PaddingValues(horizontal = EDGE), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { NeonLiveAllChip(state, actions) }
                items(cats, key = { it.id }) { c -> NChip(c.name, state.categoryId == c.id, NeonLiveCategoryClick(actions, c)) }
            }
            // The list state key carries the category, so each category has its own list state.
            LazyColumn(state = nav.list("live:${state.categoryId}"), contentPadding = PaddingValues(start = EDGE),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.visibleItems, key = { it.key }) { ch ->
                    val playing = state.previewItem?.key == ch.key
                    // Current programme from this channel's loaded guide at now; channels without
                    // a guide get null.
                    val current = state.epgByKey[ch.key]?.let { Progress.epgCurrent(it, now) }
                    NFocusBox(NeonLivePlayOrPreview(playing, actions, ch), Modifier.fillMaxWidth(),
                        onFocus = NeonLiveHighlightOnFocus(ch, highlighted),
                        content = NeonLiveRowContent(ch, state, playing, current, now, catName))
                }
            }
        }
        Column(Modifier.width(420.dp).padding(end = EDGE), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(NPanel),
                contentAlignment = Alignment.Center) {
                if (preview != null) SunsetVideoSurface(preview, Modifier.fillMaxSize(), texture = true)
                else Text(stringResource(R.string.tv_live_pick_hint), style = NType.caption)
            }
            (highlighted.value ?: state.previewItem)?.let { ch ->
                LaunchedEffect(ch.key) { actions.onLoadEpg(ch) }
                // The guide follows the highlighted row, falling back to the previewed channel;
                // the effect above loads its EPG whenever that channel changes, and the guide is
                // empty until epgByKey holds it.
                val guide = state.epgByKey[ch.key].orEmpty()
                Text(ch.title, style = NType.section, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(stringResource(R.string.tv_channel_guide), style = NType.caption)
                NEpgProgress(Progress.epgCurrent(guide, now), now)
                // At most four upcoming entries are listed.
                Progress.epgUpcoming(guide, now).take(4).forEach { e -> Text(e.title, style = NType.caption, maxLines = 1) }
            }
        }
    }
}

// Search: the KEYS keyboard with the MOV/SER kind toggle, suggestions while empty, results after.
@Composable
fun NeonSearch(state: SunsetUiState, openItem: (CatalogItem) -> Unit, message: String?, messageIsError: Boolean) {
    // q holds the typed text; kind is the MOV/SER filter, null when neither toggle is on.
    var q by remember { mutableStateOf("") }
    val kind = remember { mutableStateOf<ContentKind?>(null) }
    // Rebuilt on Dispatchers.Default whenever items or categories change, so indexing stays off
    // the main thread; suggestions and results use an empty index until it is ready.
    val index = produceState(emptyList<Pair<String, CatalogItem>>(), state.items, state.categories) {
        val catName = state.categories.associate { "${it.kind}:${it.id}" to it.name }
        value = withContext(Dispatchers.Default) { state.neonSearchIndex(catName) }
    }
    val first = remember { FocusRequester() }
    Row(Modifier.fillMaxSize().padding(EDGE), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(q.ifEmpty { stringResource(R.string.tv_search_placeholder) }, style = NType.title,
                modifier = Modifier.padding(bottom = 8.dp))
            // The key in row 1, column 0 gets the FocusRequester, so initial focus lands on the
            // first key of the second row.
            KEYS.forEachIndexed { r, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEachIndexed { c, k ->
                        val on = (k == "MOV" && kind.value == ContentKind.MOVIE) || (k == "SER" && kind.value == ContentKind.SERIES)
                        NFocusBox({
                            // Backspace drops the last char (nothing happens on an empty query),
                            // space appends one, MOV and SER set their kind or clear it when
                            // pressed again, so MOV then SER leaves SERIES; any other label is
                            // appended as typed.
                            when (k) {
                                "⌫" -> q = q.dropLast(1)
                                "␣" -> q += " "
                                "MOV" -> kind.value = if (kind.value == ContentKind.MOVIE) null else ContentKind.MOVIE
                                "SER" -> kind.value = if (kind.value == ContentKind.SERIES) null else ContentKind.SERIES
                                else -> q += k
                            }
                        }, Modifier.width(52.dp).height(44.dp), if (r == 1 && c == 0) first else null) { focused ->
                            Box(Modifier.fillMaxSize().background(if (focused) NText else if (on) NCyan else NElevated),
                                contentAlignment = Alignment.Center) {
                                Text(k, style = NType.label.copy(color = if (focused || on) NInk else NText))
                            }
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!message.isNullOrEmpty()) Text(message, style = NType.body.copy(color = if (messageIsError) NMagenta else NCyan))
            // Trimmed and normalized before use, so a query of only spaces counts as empty and
            // shows suggestions.
            val key = norm(q.trim())
            val results = if (key.isEmpty()) neonSearchSuggestions(state, index) else neonSearchResults(index, key, kind)
            Text(stringResource(if (key.isEmpty()) R.string.tv_search_initial_title else R.string.search_results), style = NType.section)
            if (key.isNotEmpty() && results.isEmpty()) Text(stringResource(R.string.tv_search_no_results), style = NType.body)
            LazyVerticalGrid(GridCells.Adaptive(140.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (key.isEmpty()) neonSearchSuggestionsGrid(results, { _, it -> it.key }, state, openItem)
                else neonSearchResultsGrid(results, { _, it -> it.key }, state, openItem)
            }
        }
    }
    // Keyed on Unit, so focus is requested once when the screen enters composition.
    LaunchedEffect(Unit) { delay(60); runCatching { first.requestFocus() } }
}

// Settings: account, preferences, parental control, saved accounts and sign out.
@Composable
fun NeonSettings(state: SunsetUiState, actions: SunsetActions, onNotice: (String) -> Unit) {
    val first = remember { FocusRequester() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = EDGE, vertical = 24.dp)) {
        item { Text(stringResource(R.string.settings), style = NType.display) }
        item { NeonSettingsAccountItem(state, state.account, state.account?.info).invoke(this) }
        item { NSettingsHeader(stringResource(R.string.settings_subtitle)) }
        item { NeonSettingsLanguageItem(state, actions)(this) }
        item { NeonSettingsRefreshItem(actions, onNotice)(this) }
        item { NeonSettingsClearHistoryItem(actions, onNotice)(this) }
        item { NeonSettingsParentalLockItem(state, first, actions).invoke(this) }
        item { NeonSettingsPinItem(state, actions).invoke(this) }
        // Offered only while adult content is unlocked.
        if (state.adultUnlocked) item { NeonSettingsLockAdultsItem(first, actions).invoke(this) }
        // Saved accounts other than the current one; the header and switch rows appear only when
        // there are some.
        val others = state.savedAccounts.filter { it.id != state.account?.id }
        if (others.isNotEmpty()) item { NSettingsHeader(stringResource(R.string.saved_accounts)) }
        items(others, key = { it.id }) { NeonSettingsSwitchAccountItem(it, actions)(this) }
        item { NeonSettingsLogoutItem(actions).invoke(this) }
    }
}

// Detail of a movie, series or channel: actions, seasons and episodes, overview and cast from the ficha.
@Composable
fun NeonDetail(
    state: SunsetUiState,
    base: CatalogItem,
    actions: SunsetActions,
    onClose: () -> Unit,
    message: String,
    messageIsError: Boolean,
) {
    // Details are used only when they belong to base, so a previous item's episodes never show on
    // this one.
    val details = state.selectedDetails?.takeIf { it.item.key == base.key }
    val item = details?.item ?: base
    val episodes = details?.episodes.orEmpty()
    // Seasons in ascending order without repeats, e.g. episodes of seasons 2, 1, 2 give [1, 2].
    val seasons = episodes.map { it.season }.distinct().sorted()
    // Season choice resets when base changes; it starts at 0 and the next line moves it to the
    // first real season, e.g. seasons [1, 2, 3] turn 0 into 1.
    val season = remember(base.key) { mutableIntStateOf(0) }
    if (seasons.isNotEmpty() && season.intValue !in seasons) season.intValue = seasons.first()
    // Like details, the ficha counts only when its itemKey matches base.
    val ficha = state.tmdbFicha?.takeIf { it.itemKey == base.key }
    val first = remember { FocusRequester() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(EDGE), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(HomeRows.displayTitle(item.title), style = NType.display)
                HomeRows.cardSubtitle(item)?.let { Text(it, style = NType.caption) }
                // The synopsis falls back from the ficha overview to a non-blank plot, then to the
                // no-synopsis text.
                Text(ficha?.overview ?: item.plot?.takeIf { it.isNotBlank() } ?: stringResource(R.string.tv_no_synopsis),
                    style = NType.body, maxLines = 5, overflow = TextOverflow.Ellipsis)
            }
        }
        item {
            with(NeonDetailItem(state.resumeOf(item), item, episodes, actions, state, base, first, item.key in state.favorites, onClose, season)) {
                invoke()
            }
        }
        if (message.isNotEmpty()) item { Text(message, style = NType.body.copy(color = if (messageIsError) NMagenta else NCyan)) }
        if (seasons.isNotEmpty()) item { SeasonsItem(seasons, season)(this) }
        // Only the chosen season's episodes get buttons.
        val eps = episodes.filter { it.season == season.intValue }
        if (eps.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(eps.size, key = ItemKeyAt({ it.item.key }, eps), contentType = ItemContentTypeAt(EmptyContentType, eps)) { i ->
                    val e = eps[i]
                    // Episodes start from position 0, not from a saved resume point.
                    NButton("${Progress.episodeCode(e)} · ${Progress.cleanEpisodeTitle(e.item.title, item.title)}", { actions.onPlay(e.item, 0L) })
                }
            }
        }
        // The cast row needs a non-null ficha with a non-empty cast, which is what lets ficha!!
        // below pass.
        if (!ficha?.cast.isNullOrEmpty()) item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.cast_title), style = NType.section)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(ficha!!.cast) { m ->
                        Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            NArt(m.photoUrl, 1f, Modifier.size(80.dp).clip(CircleShape), title = m.name)
                            Text(m.name, style = NType.card, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(m.character, style = NType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
    // Focus is asked again each time base changes.
    LaunchedEffect(base.key) { delay(60); runCatching { first.requestFocus() } }
}

// When the primary button goes away while it held focus, focus follows [first] to My List.
internal suspend fun neonDetailFocusEffect(noPrimary: Boolean, primaryHadFocus: BooleanArray, first: FocusRequester) {
    // Runs only when the primary button is gone and had focus; the flag is cleared first so a
    // later run does not move focus again, then it waits 16 ms before asking.
    if (noPrimary && primaryHadFocus[0]) {
        primaryHadFocus[0] = false
        delay(16)
        runCatching { first.requestFocus() }
    }
}

// Aspect of a cell laid out in a w×h surface.
internal fun cellAspect(cell: CellRect, w: Int, h: Int): Float = if (cell.h <= 0f || h <= 0) 0f else (cell.w * w) / (cell.h * h)

// Video is cropped to fill only a cell close to 16:9.
internal fun shouldCrop(aspect: Float): Boolean = aspect > 0f && artFits(16f / 9f, aspect, 0.20f)

// One multiview panel; the focused one is outlined, the audible one marked.
@Composable
internal fun NeonCell(panel: PlaybackPanel, focused: Boolean, crop: Boolean, fitOverride: Boolean) {
    // The focus outline wins over the audible mark: cyan when focused, magenta when audible, panel
    // color otherwise.
    Box(Modifier.fillMaxSize().background(NInk).border(2.dp, if (focused) NCyan else if (panel.isAudible) NMagenta else NPanel)) {
        // fitOverride forces fitting and turns crop off; without it, crop chooses between filling
        // the cell and fitting the video.
        SunsetVideoSurface(panel, Modifier.fillMaxSize(), fitVideo = fitOverride || !crop, texture = true, cropToFill = crop && !fitOverride)
        Text(panel.request.title, Modifier.align(Alignment.BottomStart).padding(8.dp), style = NType.caption, maxLines = 1)
    }
}

// Empty multiview cell: adds a channel, or tells the limit is reached.
@Composable
internal fun NeonAddCell(focused: Boolean, canAdd: Boolean, limit: Int) {
    // The focused cell is raised and outlined in cyan; unfocused cells blend into the panel.
    Box(Modifier.fillMaxSize().background(if (focused) NElevated else NPanel).border(2.dp, if (focused) NCyan else NPanel),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // When no more channels can be added, the limit number replaces the plus sign.
            Text(if (canAdd) "+" else "$limit", style = NType.display)
            Text(stringResource(if (canAdd) R.string.multi_add_placeholder else R.string.multi_limit), style = NType.caption)
        }
    }
}
