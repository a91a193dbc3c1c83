/*
 * Draws the TV frame around the catalog: an expanding left rail, the current section's screen, and
 * full-screen search, exit and detail layers stacked above them. The shell keeps its own UI state
 * (the open detail item, the overlay and a local notice) next to the model's SunsetUiState, and
 * shares one NeonNavMemory with every screen inside it. Opening or closing a layer always sets
 * both the layer's state and nav.active, so focus recovery and the key handler agree on where
 * focus belongs. The file also holds the remote-driven exit confirmation and the TV login screen
 * with its on-screen keyboard.
 */
package com.mivizo.feature.catalog

import android.app.Activity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem
import com.mivizo.player.PlaybackCoordinator

// TV shell: left rail, the section's screen, and the overlay and detail layers above them.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NeonShell(state: SunsetUiState, actions: SunsetActions, coordinator: PlaybackCoordinator, playerVisible: Boolean) {
    // Remembered once per shell and provided below as LocalNeonNav, so the rail, content, overlay
    // and detail layers all share one memory of the active layer.
    val nav = remember { NeonNavMemory() }
    // The item whose detail layer is open; null means no detail layer is drawn.
    val detail = remember { mutableStateOf<CatalogItem?>(null) }
    val overlay = remember { mutableStateOf(NOverlay.NONE) }
    // A local message that takes precedence over state.error when the banner text is picked.
    val notice = remember { mutableStateOf<String?>(null) }
    // A plain one-element array, not Compose state, so the key handler can change it across key
    // events without causing recomposition.
    val backArmed = remember { booleanArrayOf(false) }
    // Driven by the rail's focus: the rail is 220dp wide while any entry holds focus and 64dp
    // otherwise.
    val expanded = remember { mutableStateOf(false) }
    // Null when the context is not an Activity, in which case confirming exit finishes nothing.
    val activity = LocalContext.current as? Activity
    // Sets the detail item before moving nav.active to the detail layer, then tells the model
    // which item was selected.
    val openItem: (CatalogItem) -> Unit = { detail.value = it; nav.active = nav.detail; actions.onSelect(it) }
    // Clears the detail item, sends focus memory back to the content layer and tells the model the
    // details were dismissed.
    val closeDetail = { detail.value = null; nav.active = nav.content; actions.onDismissDetails() }
    // Unlike closeDetail, this only changes local state; the model is not told.
    val closeOverlay = { overlay.value = NOverlay.NONE; nav.active = nav.content }
    // runCatching absorbs the exception requestFocus throws when the target is not attached yet;
    // the trailing Unit makes the lambda return Unit rather than a Result.
    val focusRail = { nav.active = nav.rail; runCatching { nav.rail.target().requestFocus() }; Unit }
    // Back closes the topmost thing first: the detail, then the overlay, then a non-home section
    // returns to HOME, and only on HOME with nothing open does it raise the exit overlay. For
    // example, with search open and a detail on top, the first Back closes only the detail.
    val onBack = {
        when {
            detail.value != null -> closeDetail()
            overlay.value != NOverlay.NONE -> closeOverlay()
            state.section != SunsetSection.HOME -> actions.onSection(SunsetSection.HOME)
            else -> { overlay.value = NOverlay.EXIT }
        }
    }
    // A new error replaces the notice.
    LaunchedEffect(state.error) { if (state.error != null) notice.value = null }
    // The detail layer follows the model's details: it closes when they are cleared (playback, Back).
    LaunchedEffect(state.selectedDetails == null) {
        // The key is the boolean, so the effect runs again only when the details switch between
        // present and absent, not for every new details object.
        if (state.selectedDetails == null && detail.value != null) { detail.value = null; nav.active = nav.content }
    }
    // True while the player, a PIN prompt or the panel picker is up; the key handler receives it.
    val modal = playerVisible || state.pinMode != null || state.showPanelPicker
    // Keyed on the remembered nav, so the global recovery handler is installed once per shell; it
    // reads nav.active when called and so always targets the layer active at that moment.
    DisposableEffect(nav) {
        FocusRecovery.handler = { nav.active.target().requestFocus() }
        NeonShellOnDispose()
    }
    // Notice first, then error, else empty. With both a notice and an error present, the notice is
    // shown and messageIsError is false.
    val message = notice.value ?: state.error ?: ""
    val messageIsError = notice.value == null && state.error != null
    // The list order is the rail order from top to bottom. The search and multiview entries carry
    // no section, so they are never marked active.
    val entries = listOf(
        RailEntry(Icons.Filled.Search, stringResource(R.string.rail_search), null, NAV_SEARCH) { overlay.value = NOverlay.SEARCH },
        RailEntry(Icons.Filled.Search, stringResource(R.string.home), SunsetSection.HOME) { actions.onSection(SunsetSection.HOME) },
        RailEntry(Icons.Filled.Search, stringResource(R.string.rail_live), SunsetSection.LIVE) { actions.onSection(SunsetSection.LIVE) },
        RailEntry(Icons.Filled.Search, stringResource(R.string.movies), SunsetSection.MOVIES) { actions.onSection(SunsetSection.MOVIES) },
        RailEntry(Icons.Filled.Search, stringResource(R.string.series), SunsetSection.SERIES) { actions.onSection(SunsetSection.SERIES) },
        RailEntry(Icons.Filled.Search, stringResource(R.string.rail_favorites), SunsetSection.FAVORITES) { actions.onSection(SunsetSection.FAVORITES) },
        RailEntry(Icons.Filled.Search, stringResource(R.string.rail_adult_pin), SunsetSection.ADULT) { actions.onAdultSection() },
        RailEntry(Icons.Filled.Search, stringResource(R.string.rail_multiview), null, NAV_MULTIVIEW) { actions.onMultiview() },
        RailEntry(Icons.Filled.Search, stringResource(R.string.settings), SunsetSection.SETTINGS) { actions.onSection(SunsetSection.SETTINGS) },
    )
    // Remembered and provided as LocalBringIntoViewSpec, so scroll containers below use it when
    // bringing a focused child into view.
    val spec = remember { MinimalScroll(48f) }
    CompositionLocalProvider(LocalNeonNav provides nav, LocalBringIntoViewSpec provides spec) {
        // A preview handler sees each key before the focused child does.
        Box(Modifier.fillMaxSize().background(NInk)
            .onPreviewKeyEvent(NeonShellKeyHandler(modal, backArmed, onBack, focusRail, overlay, detail))) {
            Row(Modifier.fillMaxSize()) {
                // Leaving the rail to the right runs the gate, which marks the content layer as
                // active.
                Column(
                    nLayer(Modifier.width(if (expanded.value) 220.dp else 64.dp).fillMaxHeight().background(NPanel)
                        .onFocusChanged { expanded.value = it.hasFocus }, nav.rail, FocusDirection.Right) { nav.active = nav.content }
                        .padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The entries are a fixed list, so each entry's remembered FocusRequester
                    // stays bound to the same position across recompositions.
                    entries.forEach { entry ->
                        val fr = remember { FocusRequester() }
                        val active = entry.section == state.section
                        // The current section's entry becomes the rail's first candidate, so
                        // entering the rail lands on it.
                        if (active) nav.rail.firstCandidate = fr
                        // The fifth argument is true for the search, multiview and settings
                        // entries.
                        NFocusBox(entry.onClick, Modifier.fillMaxWidth().height(48.dp).nTrack(nav.rail, fr)) { focused ->
                            NeonRailItemContent(focused, active, 48.dp, entry, entry.section == null || entry.section == SunsetSection.SETTINGS, expanded)
                        }
                    }
                }
                // The content column takes all the width the rail leaves.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The banner is hidden whenever a detail or overlay covers the content.
                    if (message.isNotEmpty() && detail.value == null && overlay.value == NOverlay.NONE)
                        Text(message, Modifier.padding(horizontal = EDGE, vertical = 8.dp),
                            style = NType.body.copy(color = if (messageIsError) NMagenta else NCyan))
                    // The callback handed to the content marks the rail as the active layer.
                    NeonShellContent(this, nav, { nav.active = nav.rail }, state, actions, openItem, coordinator,
                        playerVisible, notice, detail, overlay)()
                }
            }
            // Drawn after the Row, so it sits above the rail and content; its gate is empty, so
            // leaving it to the left changes no layer.
            if (overlay.value != NOverlay.NONE) Box(nLayer(Modifier.fillMaxSize().background(NInk), nav.overlay, FocusDirection.Left) {}) {
                NeonShellOverlay(state, openItem, message, messageIsError, { activity?.finish() }, closeOverlay, overlay, detail)()
            }
            // Drawn after the overlay, so a detail opened from search covers the search layer.
            if (detail.value != null) Box(nLayer(Modifier.fillMaxSize().background(NInk), nav.detail, FocusDirection.Left) {}) {
                NeonShellDetail(detail, state, actions, closeDetail, message, messageIsError)()
            }
        }
    }
}

// Exit confirmation: up/down choose, OK confirms; Back is left to the shell.
@Composable
fun NeonConfirm(message: String, confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Index 0 is the confirm option and 1 is cancel; starting at 1 means an OK pressed straight
    // away cancels.
    var sel by remember { mutableIntStateOf(1) }
    // Returning true consumes the key; any other key returns false and passes on, which is how
    // Back reaches the shell.
    Box(Modifier.fillMaxSize().remote { k ->
        when {
            k == Key.DirectionUp -> { sel = 0; true }
            k == Key.DirectionDown -> { sel = 1; true }
            k.isOk() -> { if (sel == 0) onConfirm() else onCancel(); true }
            else -> false
        }
    }) {
        // The dialog is titled with the app name; sel marks which of the two options is
        // highlighted.
        ConfirmBox(stringResource(R.string.app_name), message, listOf(confirm, stringResource(R.string.cancel)), sel)
    }
}

// TV login: the fields, the LOGIN_KEYS keyboard typing into the chosen one, saved accounts and the demo.
@Composable
fun NeonLoginScreen(state: SunsetUiState, actions: SunsetActions) {
    // The four values line up with labels by index: account name, username, password, server.
    val values = remember { mutableStateOf(listOf("", "", "", "")) }
    // The username field is the first to receive typed keys.
    var field by remember { mutableIntStateOf(1) }
    // Shift stays on until its key is pressed again; it is not released after one letter.
    var shift by remember { mutableStateOf(false) }
    val labels = listOf(stringResource(R.string.account_name_optional), stringResource(R.string.username),
        stringResource(R.string.password), stringResource(R.string.login_server_title))
    // A blank server is sent as null, leaving the choice of server to the model.
    val submit = {
        val (name, user, password, server) = values.value
        actions.onLogin(name, user, password, server.ifBlank { null })
    }
    // Only the chosen field is edited. For example, with "ab" in the username field, the delete
    // key leaves "a", the space key gives "ab ", and the clear key gives "".
    fun type(k: String) {
        val v = values.value[field]
        // The shift and submit keys return the value unchanged, so the field keeps its text.
        val next = when (k) {
            "⌫" -> v.dropLast(1)
            "␣" -> "$v "
            "✕" -> ""
            "⇧" -> { shift = !shift; v }
            "✓" -> { submit(); v }
            else -> v + if (shift) k.uppercase() else k
        }
        // Writing a fresh list changes the state value; mutating the held list in place would
        // leave the state equal to itself, and nothing would recompose.
        values.value = values.value.toMutableList().also { it[field] = next }
    }
    Row(Modifier.fillMaxSize().background(NInk).padding(EDGE), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.login_subtitle), style = NType.display)
            Text(stringResource(R.string.login_instructions), style = NType.caption)
            labels.forEachIndexed { i, label ->
                val v = values.value[i]
                // Clicking a field only makes it the target of the keyboard; text is never typed
                // into the field directly.
                NFocusBox({ field = i }, Modifier.fillMaxWidth()) { focused ->
                    Column(Modifier.fillMaxWidth().background(if (i == field || focused) NElevated else NPanel).padding(12.dp)) {
                        Text(label, style = NType.caption.copy(color = if (i == field) NCyan else NMuted))
                        // The password shows one dot per character, and an empty server field
                        // shows the preset URL in its place.
                        Text(if (i == 2) "•".repeat(v.length) else v.ifEmpty { if (i == 3) state.presetServerUrl else "" },
                            style = NType.body)
                    }
                }
            }
            // The connecting line also shows while a stored login is being restored.
            if (state.loading || state.storedLogin) Text(stringResource(R.string.connecting), style = NType.body)
            state.error?.let { Text(it, style = NType.body.copy(color = NMagenta)) }
            NButton(stringResource(R.string.login), submit, primary = true)
            NButton(stringResource(R.string.demo_access), actions.onDemo)
            if (state.savedAccounts.isNotEmpty()) NSettingsHeader(stringResource(R.string.saved_accounts))
            state.savedAccounts.forEach { a ->
                NButton(a.label.ifBlank { a.credentials.username }, { actions.onSwitchAccount(a) })
            }
        }
        // The keyboard column sits to the right of the form and takes only the width its keys
        // need.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LOGIN_KEYS.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { k ->
                        NFocusBox({ type(k) }, Modifier.width(52.dp).height(44.dp)) { focused ->
                            Box(Modifier.fillMaxSize().background(if (focused) NText else if (k == "⇧" && shift) NCyan else NElevated),
                                contentAlignment = Alignment.Center) {
                                // Only single-character keys are shown in upper case under shift;
                                // longer keys keep their label.
                                Text(if (shift && k.length == 1) k.uppercase() else k, style = NType.label.copy(color = if (focused) NInk else NText))
                            }
                        }
                    }
                }
            }
        }
    }
}
