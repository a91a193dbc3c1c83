/*
 * Draws the home screen's sports events row as a titled horizontal list of cards, each of which
 * plays its event when clicked. The caller supplies the events, the category names and the
 * first-focus requester, and firstRow decides whether this row receives that focus.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.mivizo.core.CatalogItem

class NeonHomeEventsRow(
    private val events: List<CatalogItem>,
    private val catName: Map<String, String>,
    private val firstRow: String,
    private val first: FocusRequester,
    private val actions: SunsetActions,
    private val nav: NeonNavMemory,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Eventos Deportivos", style = NType.section, modifier = Modifier.padding(horizontal = EDGE))
            // The scroll state comes from nav under a fixed key, and remember keeps that one
            // instance across recompositions.
            val listState = remember { nav.list("home:events") }
            LazyRow(state = listState, contentPadding = PaddingValues(horizontal = EDGE),
                horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Cards are keyed by item key so they keep their identity when the list changes;
                // only the first card, and only when firstRow is "events", takes the first focus
                // requester.
                itemsIndexed(events, key = { _, it -> it.key }) { i, ev ->
                    NItemCard(ev.title, ev.imageUrl, Fmt.categoryName(ev, catName), ev.kind, {
                        // An event is a live channel: it plays at once.
                        actions.onPlay(ev, 0L)
                    }, Modifier.then(if (i == 0 && firstRow == "events") Modifier.focusRequester(first) else Modifier))
                }
            }
        }
    }
}
