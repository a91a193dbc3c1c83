package com.mivizo.feature.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.mivizo.catalog.R

/**
 * One season chip of the season picker (SeasonsItem); the chosen season lives in seasonState. A
 * lambda, like CastMemberItem, so the lazy row can call it.
 */
@Suppress("FunctionName")
internal fun SeasonItemContent(seasons: List<Int>, seasonState: MutableIntState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val number = seasons[index]
    KindChip(stringResource(R.string.season_number, number), seasonState.intValue == number) {
        // The chip stores the season number, not the index, and is selected by comparing numbers,
        // so a reordered season list keeps the same season chosen.
        seasonState.intValue = number
    }
}

