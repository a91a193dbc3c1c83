/*
 * Draws a horizontally scrollable row of chips, one for each season number, and lets a tap choose
 * the season. The choice lives in a MutableState shared with the caller: each chip is selected
 * when that state equals its number, and clicking a chip writes its number into the state.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivizo.catalog.R

@Suppress("FunctionName")
internal class SeasonRowItem(private val seasons: List<Int>, private val season: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the order of seasons. Duplicate numbers produce duplicate chips that
            // highlight together, and an empty list gives an empty row. Each click handler is
            // remembered per state and number.
            seasons.forEach { number ->
                KindChip(
                    label = stringResource(R.string.season_number, number),
                    selected = season.value == number,
                    onClick = remember(season, number) { { season.value = number } },
                )
            }
        }
    }
}
