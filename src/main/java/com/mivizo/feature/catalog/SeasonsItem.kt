/*
 * Lazy-list item that draws a heading above a horizontal row holding one entry per season number.
 * The seasons list and the shared mutable int state are passed in when it is built. Both go to
 * SeasonItemContent, so every row entry works with the same state.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class SeasonsItem(
    private val seasons: List<Int>,
    private val seasonState: MutableIntState
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Heading and row stay 8 dp apart, aligned to the start edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Temporadas", style = NType.section)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no keys, items are tracked by position. The null-returning content-type
                // function gives every entry the same type.
                items(
                    seasons.size,
                    key = null,
                    contentType = ItemContentTypeAt({ null }, seasons),
                    itemContent = SeasonItemContent(seasons, seasonState)
                )
            }
        }
    }
}
