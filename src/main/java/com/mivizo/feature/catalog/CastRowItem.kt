/*
 * Renders an "actors" heading above a horizontally scrolling row of cast members for one catalog
 * item. The row's content is built through index-based helpers: ContentTypeAt wrapped around
 * NullContentType supplies each cell's content type, and CastMemberItem draws each cell from the
 * shortened cast list.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem

@Suppress("FunctionName")
internal class CastRowItem(private val item: CatalogItem) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(top = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel(stringResource(R.string.actors))
            // The content lambda is remembered with item as its key, so the cell list is rebuilt
            // only when the item changes. take(12) returns the whole list when there are fewer
            // members.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = remember<LazyListScope.() -> Unit>(item) {
                    {
                        // Only the first 12 cast members are shown
                        val cast = item.cast.take(12)
                        // With key = null, cells are identified by their position. Every cell's
                        // content type resolves to null.
                        items(
                            count = cast.size,
                            key = null,
                            contentType = ContentTypeAt(NullContentType, cast),
                            itemContent = CastMemberItem(cast)
                        )
                    }
                },
            )
        }
    }
}
