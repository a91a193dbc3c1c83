package com.mivizo.feature.catalog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.mivizo.catalog.R

// The rail icons are drawable resources, one per section; lit icons draw at full alpha, the
// others at 0.7.

fun navIconRes(section: SunsetSection): Int = when (section) {
    // An exhaustive when with no else, so adding a section fails to compile until it gets a
    // drawable here.
    SunsetSection.HOME -> R.drawable.nav_home
    SunsetSection.LIVE -> R.drawable.nav_live
    SunsetSection.MOVIES -> R.drawable.nav_movies
    SunsetSection.SERIES -> R.drawable.nav_series
    // Favorites reuses the list glyph; there is no favorites-specific drawable in this mapping.
    SunsetSection.FAVORITES -> R.drawable.nav_list
    SunsetSection.ADULT -> R.drawable.nav_adult
    SunsetSection.SETTINGS -> R.drawable.nav_settings
}

/** The search action's glyph. */
val NAV_SEARCH: Int
    get() = R.drawable.nav_search

/** The multiview surface's glyph. */
val NAV_MULTIVIEW: Int
    get() = R.drawable.nav_multiview

/**
 * Section overload: resolves the drawable and delegates, so both paths share the same alpha and
 * sizing.
 */
@Composable
fun NavIcon(section: SunsetSection, label: String, size: Dp, lit: Boolean, modifier: Modifier = Modifier) {
    NavIcon(navIconRes(section), label, size, lit, modifier)
}

@Composable
fun NavIcon(res: Int?, label: String, size: Dp, lit: Boolean, modifier: Modifier = Modifier) {
    // A null resource draws nothing at all, not even the sized box, so callers can pass an
    // optional glyph.
    res ?: return
    // Lit = full alpha, otherwise dimmed to 0.7.
    Image(
        painter = painterResource(res),
        contentDescription = label,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
        alpha = if (lit) 1f else 0.7f,
    )
}
