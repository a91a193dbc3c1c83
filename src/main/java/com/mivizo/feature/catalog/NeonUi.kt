/*
 * Holds the Neon design tokens and the focus-driven building blocks that the TV screens are made
 * from. nLayer turns a modifier into a focus region: entry is redirected to the layer's chosen
 * target, and leaving in one direction runs a callback. nTrack records which requester in a layer
 * was focused last. Every tile is an NFocusBox, which tracks its own focus, draws the cyan outline
 * and reports focus to callers. Buttons, chips, posters, cards and setting rows all build on
 * NFocusBox and invert their colors when focused.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import kotlinx.coroutines.launch

// Neon tokens: one dark palette with cyan and magenta accents.
val NInk = Color(0xFF0B0B10)
/**
 * Each color is a full ARGB value with an opaque alpha byte.
 */
val NPanel = Color(0xFF15151C)
val NElevated = Color(0xFF24242F)
val NText = Color(0xFFF2F2F2)
val NMuted = Color(0xFFA3A3B2)
val NCyan = Color(0xFF00F0FF)
val NMagenta = Color(0xFFFF2D95)

/**
 * Four weights are mapped to bundled font resources; text in any of these weights uses the
 * matching file.
 */
val NFont = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/** Horizontal margin of every screen. */
val EDGE = 32.dp

/** Capas superpuestas al contenido. */
enum class NOverlay { NONE, SEARCH, EXIT }

/** The navigation memory of the shell around the screens; a screen outside it gets its own. */
val LocalNeonNav = staticCompositionLocalOf { NeonNavMemory() }

/**
 * Builds the key from the item's kind and category id joined by a colon. A key with no entry
 * yields null; a key that is found is passed through HomeRows.shortCategory.
 */
object Fmt {
    /** Short name of the item's category, keyed `kind:id` in [catName]. */
    fun categoryName(item: CatalogItem, catName: Map<String, String>): String? =
        catName["${item.kind}:${item.categoryId}"]?.let(HomeRows::shortCategory)
}

/**
 * Delegates to CatalogGroups.normalize, so searches and groupings share one normalization.
 */
internal fun norm(s: String): String = CatalogGroups.normalize(s)

/**
 * Returns the URL itself when parsing throws or finds no host. For example, a bare host and port
 * with no scheme parses as an opaque URI with a null host, so the input comes back unchanged.
 */
internal fun hostOf(url: String): String = runCatching { java.net.URI(url).host }.getOrNull() ?: url

// A region of focus: entry lands on the layer's target, leaving it towards [gateDirection] runs [gate].
@OptIn(ExperimentalComposeUiApi::class)
fun nLayer(modifier: Modifier, layer: NLayer, gateDirection: FocusDirection, gate: () -> Unit): Modifier =
    modifier.focusProperties {
        enter = { layer.target() }
        exit = { if (it == gateDirection) gate(); FocusRequester.Default }
    }.focusGroup()

// Registers [fr] in [layer] and records it as the lit tile when it takes focus.
internal fun Modifier.nTrack(layer: NLayer, fr: FocusRequester): Modifier =
    focusRequester(fr).then(AttachTrackerElement(layer, fr)).onFocusChanged {
        if (it.isFocused) { layer.focused = fr; if (layer.trackLast) layer.last = fr }
    }

// A focusable, clickable tile: cyan outline while focused.
@Composable
internal fun NFocusBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onFocus: (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(10.dp),
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    // The order of modifiers matters. The requester and onFocusChanged come before clickable, so
    // they attach to the focus target that clickable provides. Clipping comes before the border,
    // so the outline follows the shape. onFocus fires every time focus is gained.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier.then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus?.invoke() }
            .clip(shape).border(2.dp, if (focused) NCyan else Color.Transparent, shape)
            .clickable(onClick = onClick),
    ) { content(focused) }
}

/**
 * A single-line button whose background turns NText and text NInk on focus; primary gives a faint
 * cyan fill when not focused.
 */
@Composable
fun NButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = false,
    onFocus: (() -> Unit)? = null,
    requester: FocusRequester? = null,
) {
    NFocusBox(onClick, modifier, requester, onFocus) { focused ->
        Row(
            Modifier.background(if (focused) NText else if (primary) NCyan.copy(alpha = 0.18f) else NElevated)
                .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            val color = if (focused) NInk else NText
            if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = color)
            Text(text, style = NType.label.copy(color = color), maxLines = 1)
        }
    }
}

/**
 * RoundedCornerShape(50) is fifty percent rounding, which makes a pill; the selected state is
 * shown only when the chip is not focused.
 */
@Composable
fun NChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    NFocusBox(onClick, modifier, shape = RoundedCornerShape(50)) { focused ->
        Text(
            label,
            Modifier.background(if (focused) NText else if (selected) NCyan.copy(alpha = 0.22f) else NPanel)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            style = NType.label.copy(color = if (focused) NInk else if (selected) NCyan else NText), maxLines = 1,
        )
    }
}

/**
 * The fill width is the fraction clamped to 0..1, so 1.4 draws a full bar and -0.2 an empty one
 * over the track.
 */
@Composable
fun NProgressBar(fraction: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    Box(modifier.height(height).clip(RoundedCornerShape(50)).background(NText.copy(alpha = 0.2f))) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(height).background(NCyan))
    }
}

// Poster card 2:3 with title, favorite heart and watched bar; scrolls itself into view on focus.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NPoster(
    item: CatalogItem,
    inList: Boolean,
    fraction: Float?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    // Each time the poster gains focus, a bring-into-view request starts in the composition's
    // scope, which is cancelled when the poster leaves composition.
    val bring = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    NFocusBox(onClick, modifier.bringIntoViewRequester(bring), requester,
        onFocus = { scope.launch(block = bringPosterIntoView(bring)) }) { focused ->
        Column(Modifier.background(if (focused) NElevated else NPanel)) {
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
                NArt(item.imageUrl, 2f / 3f, Modifier.fillMaxSize(), title = item.title)
                // The heart marks an item already in the list.
                if (inList) Text("♥", Modifier.align(Alignment.TopEnd).padding(6.dp), color = NMagenta, fontSize = 14.sp)
                // A null fraction draws no progress bar at all.
                fraction?.let { NProgressBar(it, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(6.dp)) }
            }
            Text(HomeRows.displayTitle(item.title), Modifier.padding(8.dp), style = NType.card,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Wide 16:9 card with a subtitle line (events, channels).
@Composable
fun NItemCard(
    title: String,
    imageUrl: String?,
    subtitle: String?,
    kind: ContentKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The width is fixed at 240dp, with a 16:9 image area that shows the brand brush behind it.
    NFocusBox(onClick, modifier.width(240.dp)) { focused ->
        Column(Modifier.background(if (focused) NElevated else NPanel)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(brandBrush(title)), contentAlignment = Alignment.Center) {
                // Live items show a padded logo over the brush; every other kind shows full-bleed
                // art.
                if (kind == ContentKind.LIVE) NLogo(imageUrl, title, Modifier.fillMaxSize().padding(16.dp))
                else NArt(imageUrl, 16f / 9f, Modifier.fillMaxSize(), title = title)
            }
            Text(title, Modifier.padding(start = 10.dp, end = 10.dp, top = 8.dp), style = NType.card,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle prints an empty string, so the card still lays out both text rows.
            Text(subtitle.orEmpty(), Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
                style = NType.caption, maxLines = 1)
        }
    }
}

// A titled row of posters.
@Composable
fun NShelf(title: String, items: List<CatalogItem>, state: SunsetUiState, openItem: (CatalogItem) -> Unit, first: FocusRequester?) {
    // The shelf title and its row share the EDGE margin, with the row applying it as content
    // padding so the first and last posters line up with the title.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = NType.section, modifier = Modifier.padding(horizontal = EDGE))
        LazyRow(contentPadding = PaddingValues(horizontal = EDGE), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each key is prefixed with the item's index, so two items sharing a key in one shelf
            // still get distinct lazy keys. For example, key x at positions 3 and 5 becomes "3:x"
            // and "5:x".
            items(items.size, shelfItemKey({ i, it -> "$i:${it.key}" }, items), shelfItemContentType(items),
                shelfItemContent(items, state, openItem, first))
        }
    }
}

@Composable
fun NSettingsHeader(text: String) {
    Text(text, style = NType.section, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

@Composable
fun NInfo(label: String, value: String) {
    // The label is pushed to the left edge and the value to the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = NType.caption)
        Text(value, style = NType.body)
    }
}

// One settings row: label, value and a toggle, chevron or danger tint.
@Composable
fun NSettingRow(
    label: String,
    value: String,
    toggle: Boolean? = null,
    chevron: Boolean = false,
    danger: Boolean = false,
    focusRequester: FocusRequester? = null,
    onAction: () -> Unit,
) {
    // A null toggle draws no ON/OFF indicator; danger only tints the label.
    NFocusBox(onAction, Modifier.fillMaxWidth().padding(vertical = 4.dp), focusRequester) { focused ->
        Row(
            Modifier.fillMaxWidth().background(if (focused) NElevated else NPanel).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, style = NType.label.copy(color = if (danger) NMagenta else NText))
                Text(value, style = NType.caption)
            }
            if (toggle != null) Text(if (toggle) "ON" else "OFF", style = NType.label.copy(color = if (toggle) NCyan else NMuted))
            if (chevron) Text("›", style = NType.title.copy(color = NMuted))
        }
    }
}
