/*
 * Draws one row of a lazy live-channel list: a tile with initials and an optional logo, the title,
 * a category line, a favorite heart and a red dot. The constructor keeps the item list, the
 * previewed item, the action handler, the UI state and a category-id-to-name map. Compose calls
 * invoke once per visible index. A row counts as selected when its key matches the preview's key.
 * Selection tints the background and the title, and long press and tap go to two separate action
 * objects built from the handler and the item.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.mivizo.app.Cyan
import com.mivizo.app.Magenta
import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem

/** Row content for one live channel in the phone live list. */
class PhoneLiveItemContent(
    private val items: List<CatalogItem>,
    private val preview: CatalogItem?,
    private val actions: SunsetActions,
    private val state: SunsetUiState,
    private val catName: Map<String, String>,
) {
    /**
     * Index must lie within items, since the item is read by direct indexing.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = preview?.key == item.key
        // Each remember is keyed so its action object is rebuilt only when its inputs change; the
        // tap action also keys on selected, so a tap never acts on an old selection.
        val openAction = remember(actions, item) { PhoneLiveSelectAction(actions, item) }
        val playOrPreviewAction = remember(selected, actions, item) {
            PhoneLivePlayPreviewAction(selected, actions, item)
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(if (selected) Cyan.copy(alpha = 0.08f) else Color.Transparent)
                .combinedClickable(onLongClick = openAction, onClick = playOrPreviewAction)
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier = Modifier.width(64.dp).height(42.dp)
                    .clip(RoundedCornerShape(6.dp)).background(brandBrush(item.key)),
                contentAlignment = Alignment.Center,
            ) {
                // The initials are drawn first and the logo is laid over them in the same Box, so
                // the initials show whenever no logo is drawn.
                Text(artInitials(item.title), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                val logoUrl = item.imageUrl
                // A null or blank URL skips the image request entirely.
                if (!logoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(4.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Weight 1 gives this column all leftover width, which keeps the heart and dot pinned
            // to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = if (selected) Cyan else Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // When the category id is missing from the map, the label falls back to the
                // localized live string.
                val catLabel = catName[item.categoryId] ?: stringResource(R.string.live)
                Text(
                    HomeRows.shortCategory(catLabel) + " \u2022 EN VIVO",
                    color = Muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The heart appears only for keys found in the favorites collection.
            if (item.key in state.favorites) Text("\u2665", color = Magenta, fontSize = 14.sp)
            // A 10dp box with a 5dp corner radius renders as a full circle.
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFFFF3B3B)))
        }
    }
}
